package com.dalvilia.iptv;

public final class R {
    private R() {}

    public static final class attr {
        private attr() {}

        public static int ratio = 2130968813;
        public static int rmzAccent = 2130968822;
        public static int rmzBgBottom = 2130968823;
        public static int rmzBgTop = 2130968824;
        public static int rmzFocusA = 2130968825;
        public static int rmzFocusB = 2130968826;
        public static int rmzFocusLine = 2130968827;
        public static int rmzGlow = 2130968828;
        public static int rmzOnFocus = 2130968829;
        public static int rmzPanel = 2130968830;
        public static int rmzSelected = 2130968831;
        public static int rmzSurface = 2130968832;
    }

    public static final class color {
        private color() {}

        public static int accent = 2131099673;
        public static int accent2 = 2131099674;
        public static int accent_text = 2131099677;
        public static int bg = 2131099684;
        public static int bg2 = 2131099685;
        public static int btn_text = 2131099692;
        public static int gold = 2131099712;
        public static int icon_tint = 2131099715;
        public static int live = 2131099716;
        public static int muted = 2131099729;
        public static int nav_text = 2131099730;
        public static int scrim = 2131099744;
        public static int stroke = 2131099749;
        public static int surface = 2131099750;
        public static int surface2 = 2131099751;
        public static int text = 2131099758;
        public static int tile_text = 2131099759;
    }

    public static final class drawable {
        private drawable() {}

        public static int act_bg = 2131230799;
        public static int autofill_bg = 2131230800;
        public static int badge = 2131230801;
        public static int badge_live = 2131230802;
        public static int banner = 2131230803;
        public static int bg_app = 2131230804;
        public static int brand_bg = 2131230805;
        public static int btn_pill = 2131230810;
        public static int btn_primary = 2131230811;
        public static int card_active = 2131230816;
        public static int card_live = 2131230817;
        public static int card_movies = 2131230818;
        public static int card_series = 2131230819;
        public static int col_bg = 2131230820;
        public static int ep_row = 2131230821;
        public static int hero_scrim = 2131230903;
        public static int ic_history = 2131230910;
        public static int ic_launcher = 2131230911;
        public static int ic_link = 2131230912;
        public static int ic_live = 2131230913;
        public static int ic_movie = 2131230914;
        public static int ic_phone = 2131230915;
        public static int ic_play = 2131230916;
        public static int ic_refresh = 2131230917;
        public static int ic_search = 2131230918;
        public static int ic_series = 2131230919;
        public static int ic_settings = 2131230920;
        public static int ic_sort = 2131230921;
        public static int ic_sports = 2131230922;
        public static int ic_star = 2131230923;
        public static int ic_text = 2131230924;
        public static int ic_user = 2131230925;
        public static int ic_view = 2131230926;
        public static int input_bg = 2131230927;
        public static int nav_bg = 2131230928;
        public static int num_badge = 2131230942;
        public static int overlay = 2131230943;
        public static int panel = 2131230944;
        public static int plot_box = 2131230945;
        public static int poster_frame = 2131230946;
        public static int poster_glow = 2131230947;
        public static int poster_ph = 2131230948;
        public static int progress_gold = 2131230949;
        public static int rounded_clip = 2131230950;
        public static int row_bg = 2131230951;
        public static int scrim_bottom = 2131230952;
        public static int scrim_side = 2131230953;
        public static int tile_bg = 2131230955;
    }

    public static final class font {
        private font() {}

        public static int f_alex_b = 2131296256;
        public static int f_alex_r = 2131296257;
        public static int f_amiri_r = 2131296258;
        public static int f_cairo_b = 2131296259;
        public static int f_cairo_r = 2131296260;
        public static int f_cond_b = 2131296261;
        public static int f_cond_r = 2131296262;
        public static int f_kufi_b = 2131296263;
        public static int f_kufi_r = 2131296264;
        public static int f_noto_b = 2131296265;
        public static int f_noto_r = 2131296266;
        public static int f_plex_b = 2131296267;
        public static int f_plex_r = 2131296268;
        public static int fam_alex = 2131296269;
        public static int fam_amiri = 2131296270;
        public static int fam_cairo = 2131296271;
        public static int fam_cond = 2131296272;
        public static int fam_kufi = 2131296273;
        public static int fam_noto = 2131296274;
        public static int fam_plex = 2131296275;
    }

    public static final class id {
        private id() {}

        public static int aAudio = 2131361798;
        public static int aEnhance = 2131361799;
        public static int aFav = 2131361800;
        public static int aList = 2131361801;
        public static int aRatio = 2131361802;
        public static int aSubs = 2131361803;
        public static int account = 2131361837;
        public static int actionBar = 2131361839;
        public static int added = 2131361860;
        public static int apFonts = 2131361864;
        public static int apSave = 2131361865;
        public static int apScopes = 2131361866;
        public static int apThemes = 2131361867;
        public static int audAr = 2131361869;
        public static int audAuto = 2131361870;
        public static int audEn = 2131361871;
        public static int autoResume = 2131361872;
        public static int backdrop = 2131361873;
        public static int brandLogo = 2131361877;
        public static int btnEpisodes = 2131361878;
        public static int btnFav = 2131361879;
        public static int btnLink = 2131361880;
        public static int btnPhone = 2131361881;
        public static int btnPlay = 2131361882;
        public static int btnResume = 2131361883;
        public static int btnTrailer = 2131361884;
        public static int card = 2131361887;
        public static int cast = 2131361888;
        public static int cats = 2131361889;
        public static int clock = 2131361895;
        public static int content = 2131361898;
        public static int count = 2131361900;
        public static int date = 2131361903;
        public static int dur = 2131361908;
        public static int epDown = 2131361913;
        public static int epList = 2131361914;
        public static int epSeasons = 2131361915;
        public static int epSub = 2131361916;
        public static int epTitle = 2131361917;
        public static int epUp = 2131361918;
        public static int epgList = 2131361919;
        public static int fav = 2131361972;
        public static int font0 = 2131361977;
        public static int font1 = 2131361978;
        public static int font2 = 2131361979;
        public static int font3 = 2131361980;
        public static int grid = 2131361983;
        public static int gridHeader = 2131361984;
        public static int hDisplay = 2131361986;
        public static int hLangs = 2131361987;
        public static int hLook = 2131361988;
        public static int hQuality = 2131361989;
        public static int hQualitySub = 2131361990;
        public static int hStatus = 2131361991;
        public static int hSubs = 2131361992;
        public static int hTest = 2131361993;
        public static int hTour = 2131361994;
        public static int hero = 2131361995;
        public static int heroBadge = 2131361996;
        public static int heroBg = 2131361997;
        public static int heroInfo = 2131361998;
        public static int heroMeta = 2131361999;
        public static int heroPlay = 2131362000;
        public static int heroPlot = 2131362001;
        public static int heroTitle = 2131362002;
        public static int img = 2131362010;
        public static int info = 2131362011;
        public static int infoBadge = 2131362012;
        public static int infoEpg = 2131362013;
        public static int infoHint = 2131362014;
        public static int infoLogo = 2131362015;
        public static int infoName = 2131362016;
        public static int infoQuality = 2131362017;
        public static int kind = 2131362021;
        public static int lgArEn = 2131362022;
        public static int lgAuto = 2131362023;
        public static int lgCats = 2131362024;
        public static int lgCode = 2131362025;
        public static int lgCount = 2131362026;
        public static int lgGrid = 2131362027;
        public static int lgHideAll = 2131362028;
        public static int lgInfo = 2131362029;
        public static int lgName = 2131362030;
        public static int lgPick = 2131362031;
        public static int lgShowAll = 2131362032;
        public static int lgState = 2131362033;
        public static int linkBox = 2131362036;
        public static int linkGo = 2131362037;
        public static int linkInput = 2131362038;
        public static int list = 2131362039;
        public static int loadBar = 2131362042;
        public static int loadMsg = 2131362043;
        public static int loading = 2131362044;
        public static int logo = 2131362045;
        public static int lv0 = 2131362046;
        public static int lv1 = 2131362047;
        public static int lv2 = 2131362048;
        public static int m3u = 2131362049;
        public static int m3uBox = 2131362050;
        public static int meta = 2131362054;
        public static int msg = 2131362056;
        public static int name = 2131362058;
        public static int navHome = 2131362059;
        public static int navLive = 2131362060;
        public static int navMovies = 2131362061;
        public static int navSeries = 2131362062;
        public static int num = 2131362069;
        public static int numInput = 2131362070;
        public static int pName = 2131362074;
        public static int pQuality = 2131362075;
        public static int pass = 2131362077;
        public static int phoneClose = 2131362078;
        public static int phoneStatus = 2131362079;
        public static int phoneUrl = 2131362080;
        public static int plAdd = 2131362081;
        public static int plCards = 2131362082;
        public static int plResults = 2131362083;
        public static int plTest = 2131362084;
        public static int player = 2131362085;
        public static int plot = 2131362086;
        public static int plotBox = 2131362087;
        public static int poster = 2131362089;
        public static int posterBox = 2131362090;
        public static int prBadge = 2131362091;
        public static int prDel = 2131362092;
        public static int prEdit = 2131362093;
        public static int prLive = 2131362094;
        public static int prMovies = 2131362095;
        public static int prName = 2131362096;
        public static int prSeries = 2131362097;
        public static int prStatus = 2131362098;
        public static int prUpdate = 2131362099;
        public static int prUpdated = 2131362100;
        public static int prUse = 2131362101;
        public static int preview = 2131362102;
        public static int previewBox = 2131362103;
        public static int previewLogo = 2131362104;
        public static int progress = 2131362105;
        public static int qr = 2131362108;
        public static int rating = 2131362110;
        public static int row = 2131362114;
        public static int rsIcon = 2131362115;
        public static int rsName = 2131362116;
        public static int rsVal = 2131362117;
        public static int save = 2131362118;
        public static int search = 2131362123;
        public static int server = 2131362135;
        public static int setVer = 2131362136;
        public static int sortBtn = 2131362141;
        public static int stars = 2131362149;
        public static int sub = 2131362151;
        public static int tFav = 2131362155;
        public static int tLive = 2131362156;
        public static int tMovies = 2131362157;
        public static int tResume = 2131362158;
        public static int tSeries = 2131362159;
        public static int tSettings = 2131362160;
        public static int tSports = 2131362161;
        public static int tSubs = 2131362162;
        public static int tabM = 2131362163;
        public static int tabX = 2131362165;
        public static int tiles = 2131362184;
        public static int time = 2131362185;
        public static int title = 2131362186;
        public static int topLogo = 2131362190;
        public static int topName = 2131362191;
        public static int topbar = 2131362193;
        public static int user = 2131362198;
        public static int viewBtn = 2131362200;
        public static int vv0 = 2131362206;
        public static int vv1 = 2131362207;
        public static int vv2 = 2131362208;
        public static int vv3 = 2131362209;
        public static int wDontShow = 2131362210;
        public static int wGo = 2131362211;
        public static int wLogo = 2131362212;
        public static int watched = 2131362213;
        public static int xtreamBox = 2131362217;
    }

    public static final class layout {
        private layout() {}

        public static int activity_appearance = 2131558428;
        public static int activity_details = 2131558429;
        public static int activity_episodes = 2131558430;
        public static int activity_grid = 2131558431;
        public static int activity_home = 2131558432;
        public static int activity_languages = 2131558433;
        public static int activity_live = 2131558434;
        public static int activity_player = 2131558435;
        public static int activity_playlists = 2131558436;
        public static int activity_settings = 2131558437;
        public static int activity_setup = 2131558438;
        public static int activity_welcome = 2131558439;
        public static int dialog_phone = 2131558441;
        public static int item_cat = 2131558454;
        public static int item_cat_header = 2131558455;
        public static int item_channel = 2131558456;
        public static int item_channel_compact = 2131558457;
        public static int item_channel_tile = 2131558458;
        public static int item_ep_row = 2131558459;
        public static int item_epg = 2131558460;
        public static int item_episode = 2131558461;
        public static int item_lang = 2131558462;
        public static int item_poster = 2131558463;
        public static int item_profile = 2131558464;
        public static int item_result = 2131558465;
        public static int item_season = 2131558466;
        public static int item_vod_row = 2131558467;
        public static int view_loading = 2131558487;
        public static int view_topbar = 2131558488;
    }

    public static final class style {
        private style() {}

        public static int ActBtn = 2131755008;
        public static int AppEdit = 2131755014;
        public static int AppText = 2131755015;
        public static int AppTheme = 2131755016;
        public static int AppTheme_Blue = 2131755017;
        public static int AppTheme_Emerald = 2131755018;
        public static int AppTheme_Oled = 2131755019;
        public static int AppTheme_Violet = 2131755020;
        public static int Font = 2131755209;
        public static int Font_alex = 2131755210;
        public static int Font_amiri = 2131755211;
        public static int Font_cairo = 2131755212;
        public static int Font_cond = 2131755213;
        public static int Font_kufi = 2131755214;
        public static int Font_noto = 2131755215;
        public static int Font_plex = 2131755216;
        public static int Input = 2131755217;
        public static int Muted = 2131755218;
        public static int Nav = 2131755219;
        public static int NavSep = 2131755220;
        public static int Pill = 2131755221;
        public static int PrStat = 2131755232;
        public static int Title = 2131755342;
    }

    public static final class styleable {
        private styleable() {}

        public static int AspectFrame_ratio = 0;

        public static int[] AspectFrame = {2130968813};
    }
}
