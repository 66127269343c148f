package com.zalrevio.annotation;

/**
 * Resource types usable in {@link BindRes}; each constant's name is the resource type name passed
 * to Resources.getIdentifier.
 */
public enum ResType {
    drawable, color, string
}
