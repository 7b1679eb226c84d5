// Stand-in for NeoForge's OnlyIn, written for this project's callers.
package net.neoforged.api.distmarker;

public @interface OnlyIn {
    Dist value();
}
