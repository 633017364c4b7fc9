/*
 * Stand-in for Forge's @Mod annotation; Forge is a host program that no package registry
 * serves. Forge constructs the class that carries it for the mod id that mods.toml declares.
 */
package net.minecraftforge.fml.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Mod {
    String value();
}
