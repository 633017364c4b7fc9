/*
 * Stand-in for NeoForge's @Mod annotation; NeoForge is a host program that no package registry
 * serves. NeoForge constructs the class that carries it for the mod id that neoforge.mods.toml declares.
 */
package net.neoforged.fml.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Mod {
    String value();
}
