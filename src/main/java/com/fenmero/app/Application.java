package com.fenmero.app;

/**
 * Base application class of apps built on the Fenmero shell.
 */
public class Application extends android.app.Application {
}
