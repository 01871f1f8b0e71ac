// Stand-in for brigadier's CommandExceptionType (com.mojang:brigadier is not served here).
package com.mojang.brigadier.exceptions;

public interface CommandExceptionType {
}
