package com.github.bradaza.circularprogressview;

public final class R {

    private R() {
    }

    public static final class attr {
        public static final int backgroundAlphaEnabled = 2130968626;
        public static final int backgroundColor = 2130968627;
        public static final int max = 2130968992;
        public static final int progress = 2130969022;
        public static final int progressBarColor = 2130969023;
        public static final int progressBarThickness = 2130969026;
        public static final int progressThumb = 2130969027;
        public static final int reverse = 2130969041;
        public static final int shadow = 2130969055;
        public static final int startingAngle = 2130969073;

        private attr() {
        }
    }

    public static final class string {

        public static final int define_androidCircularProgressView = 2131820664;
        public static final int library_androidCircularProgressView_author = 2131820749;
        public static final int library_androidCircularProgressView_authorWebsite = 2131820750;
        public static final int library_androidCircularProgressView_classPath = 2131820751;
        public static final int library_androidCircularProgressView_isOpenSource = 2131820752;
        public static final int library_androidCircularProgressView_libraryDescription = 2131820753;
        public static final int library_androidCircularProgressView_libraryName = 2131820754;
        public static final int library_androidCircularProgressView_libraryVersion = 2131820755;
        public static final int library_androidCircularProgressView_libraryWebsite = 2131820756;
        public static final int library_androidCircularProgressView_licenseId = 2131820757;
        public static final int library_androidCircularProgressView_owner = 2131820758;
        public static final int library_androidCircularProgressView_repositoryLink = 2131820759;
        public static final int library_androidCircularProgressView_year = 2131820760;

        private string() {
        }
    }

    public static final class styleable {

        public static final int[] CircularProgressView = {
                2130968626, 2130968627, 2130968992, 2130969022,
                2130969023, 2130969026, 2130969027, 2130969041,
                2130969055, 2130969073};
        public static final int CircularProgressView_backgroundAlphaEnabled = 0;
        public static final int CircularProgressView_backgroundColor = 1;
        public static final int CircularProgressView_max = 2;
        public static final int CircularProgressView_progress = 3;
        public static final int CircularProgressView_progressBarColor = 4;
        public static final int CircularProgressView_progressBarThickness = 5;
        public static final int CircularProgressView_progressThumb = 6;
        public static final int CircularProgressView_reverse = 7;
        public static final int CircularProgressView_shadow = 8;
        public static final int CircularProgressView_startingAngle = 9;

        private styleable() {
        }
    }
}
