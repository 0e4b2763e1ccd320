package com.beldebex.ocr;

public final class R {
    private R() {}

}
