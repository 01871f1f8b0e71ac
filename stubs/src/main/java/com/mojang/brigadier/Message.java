// Stand-in for brigadier's Message (com.mojang:brigadier is not served here).
package com.mojang.brigadier;

public interface Message {
    String getString();
}
