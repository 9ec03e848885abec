package com.velratec.base;

public final class R {
    private R() { }
}
