package com.dev.downloader;

public final class R {
    private R() {}

    /**
     * R.raw 域包含所有原始资源 <br>
     * 该类中所有成员变量为自动生成，请勿手动编辑成员变量
     */
    public static final class raw {
        private raw() {}
        public static final int orbit = 2131886080;
    }

    /**
     * R.string 域包含所有字符串资源 <br>
     * 该类中所有成员变量为自动生成，请勿手动编辑成员变量
     */
    public static final class string {
        private string() {}
        public static final int unikas_message = 2131493311;
        public static final int unikas_title = 2131493312;
    }
}
