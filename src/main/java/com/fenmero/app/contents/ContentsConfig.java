package com.fenmero.app.contents;

/**
 * Settings of a web contents. No setting is read yet.
 */
public class ContentsConfig
{
}
