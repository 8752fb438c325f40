package jp.gr.java_conf.alpha.butterfly;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
