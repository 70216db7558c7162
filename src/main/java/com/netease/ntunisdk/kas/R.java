package com.netease.ntunisdk.kas;

public final class R {

    private R() {

    }

    /** 字符串资源文件R定义（请勿修改） */
    public static final class string {

        private string() {

        }

        public static final int unikas_message = 0x7f0c01bf;
        public static final int unikas_title = 0x7f0c01c0;
    }

    public static final class raw {

        private raw() {

        }

        public static final int orbit = 0x7f120000;
    }
}
