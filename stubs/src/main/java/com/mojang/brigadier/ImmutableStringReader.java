// Stand-in for brigadier's ImmutableStringReader (com.mojang:brigadier is not served here).
package com.mojang.brigadier;

public interface ImmutableStringReader {
    String getString();

    int getCursor();

    String getRemaining();

    boolean canRead();

    char peek();
}
