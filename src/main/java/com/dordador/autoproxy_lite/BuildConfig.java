package com.dordador.autoproxy_lite;

public final class BuildConfig {
  public final static boolean DEBUG = false;
}
