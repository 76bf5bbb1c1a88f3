package com.rentedor.typingtest;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class anim {
        public static final int grow=0x7f040000;
        public static final int progress=0x7f040001;
    }
    public static final class array {
        public static final int highscores=0x7f070002;
        public static final int modes=0x7f070000;
        public static final int modesHighscores=0x7f070001;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int bg=0x7f020000;
        public static final int bgrepeat=0x7f020001;
        public static final int dots=0x7f020002;
        public static final int icon=0x7f020003;
        public static final int iconbig=0x7f020004;
        public static final int logo=0x7f020005;
        public static final int logoshort=0x7f020006;
    }
    public static final class id {
        public static final int AfterView=0x7f0a0000;
        public static final int EntranceView=0x7f0a0009;
        public static final int GraphView=0x7f0a0003;
        public static final int HighscoresView=0x7f0a0010;
        public static final int ProgressBar=0x7f0a0019;
        public static final int ScrollView=0x7f0a001a;
        public static final int StatsScrollView=0x7f0a0002;
        public static final int TestInputView=0x7f0a001c;
        public static final int TestMistakesView=0x7f0a0004;
        public static final int TestTextView=0x7f0a001b;
        public static final int afterTitle=0x7f0a0001;
        public static final int highscores=0x7f0a0011;
        public static final int highscoresButton=0x7f0a0008;
        public static final int highscoresMenu=0x7f0a000b;
        public static final int keyboardDisplay=0x7f0a0006;
        public static final int methodColumn=0x7f0a000f;
        public static final int modesMenu=0x7f0a000a;
        public static final int nameColumn=0x7f0a000d;
        public static final int options_about=0x7f0a001d;
        public static final int rankColumn=0x7f0a000c;
        public static final int reg=0x7f0a0012;
        public static final int reg_email=0x7f0a0014;
        public static final int reg_error=0x7f0a0013;
        public static final int reg_name=0x7f0a0015;
        public static final int reg_website=0x7f0a0016;
        public static final int registerButton=0x7f0a0017;
        public static final int registerCancelButton=0x7f0a0018;
        public static final int replayButton=0x7f0a0007;
        public static final int scoreColumn=0x7f0a000e;
        public static final int websiteDisplay=0x7f0a0005;
    }
    public static final class layout {
        public static final int after=0x7f030000;
        public static final int entrance=0x7f030001;
        public static final int highscorerow=0x7f030002;
        public static final int highscores=0x7f030003;
        public static final int reg=0x7f030004;
        public static final int test=0x7f030005;
    }
    public static final class menu {
        public static final int options=0x7f090000;
    }
    public static final class raw {
        public static final int english=0x7f050000;
    }
    public static final class string {
        public static final int app_name=0x7f060000;
        public static final int durationLabel=0x7f060001;
        public static final int wpmLabel=0x7f060002;
    }
    public static final class style {
        public static final int TestInput=0x7f080000;
    }
}
