package com.obtera.ds.tytan;

public final class BuildConfig {
}
