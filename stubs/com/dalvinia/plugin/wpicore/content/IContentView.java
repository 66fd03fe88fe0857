package com.dalvinia.plugin.wpicore.content;

/*
 * Stand-in for the application's content view, the view that holds the content viewers; the
 * viewers of this plug-in call nothing on it.
 */

public interface IContentView {
}
