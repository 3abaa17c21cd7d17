// Stand-in for the host renderer (Blaze3D), not the real thing: it draws nothing.
package com.mojang.blaze3d.platform;

/**
 * Only two values here; Blaze3D's enum also defines further depth tests.
 */
public enum DepthTestFunction { NO_DEPTH_TEST, LEQUAL_DEPTH_TEST }
