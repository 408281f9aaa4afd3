/*
 * Stand-in for the Flic button library (io.flic.poiclib), which no registry serves. The project
 * only names this type (OnFlicFoundCallback.onFound); it calls no member of it.
 */
package io.flic.poiclib;

/**
 * Empty, unlike the library's FlicButton.
 */
public class FlicButton {
}
