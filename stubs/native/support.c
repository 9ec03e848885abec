/* Stand-in for the mod's native library "support" that MyActivity loads: empty, no Java code calls into it. */
