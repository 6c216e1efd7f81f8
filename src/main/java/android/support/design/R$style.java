/*
 * Gives each named style entry a fixed int identifier that Java code can pass to Android calls
 * taking a style resource id, such as Context.setTheme or TextView.setTextAppearance. The file
 * holds no logic: one final class carries 412 public static final int fields, each set to a
 * literal between 2131558400 and 2131558873. Each field is a compile-time constant, so javac
 * copies its number into every class that reads it, and a changed value here reaches those callers
 * only after they are recompiled. The fields are listed in name order, but their numbers follow a
 * different order, so no value can be worked out from its neighbour.
 */
package android.support.design;

/**
 * Declared final so no subclass can add or shadow entries. It declares no constructor, so Java
 * supplies a public no-argument one, but an instance holds nothing and every entry is read through
 * the static fields. A value here only selects the intended style while it matches the matching
 * entry in the app's packaged resources.
 */
public final class R$style {
    /**
     * AlertDialog_AppCompat and its Light variant take 2131558557 and 2131558558, and the two
     * Animation entries below start at 2131558561. No constant in this class holds 2131558559 or
     * 2131558560, so code must never step from one identifier to the next by adding one.
     */
    public static final int AlertDialog_AppCompat = 2131558557;
    public static final int AlertDialog_AppCompat_Light = 2131558558;
    public static final int Animation_AppCompat_Dialog = 2131558561;
    public static final int Animation_AppCompat_DropDownUp = 2131558562;
    /**
     * The AsusBase entries are not in value order. ActionBar is 2131558406 and
     * CompoundButton_Switch jumps to 2131558472, then ExpandableListView and TabWidget fall back
     * to 2131558407 and 2131558408. Sorting these four by name and by number gives two different
     * sequences.
     */
    public static final int AsusBase_Widget_AppCompat_ActionBar = 2131558406;
    public static final int AsusBase_Widget_AppCompat_CompoundButton_Switch = 2131558472;
    public static final int AsusBase_Widget_AppCompat_ExpandableListView = 2131558407;
    public static final int AsusBase_Widget_AppCompat_TabWidget = 2131558408;
    public static final int Base_AlertDialog_AppCompat = 2131558565;
    public static final int Base_AlertDialog_AppCompat_Light = 2131558566;
    public static final int Base_Animation_AppCompat_Dialog = 2131558567;
    public static final int Base_Animation_AppCompat_DropDownUp = 2131558568;
    /**
     * TitleBackground is listed above Title because names are compared character by character and
     * 'B' sorts before '_'. The values run the other way, 2131558570 here and 2131558569 on the
     * next line, so neither order can stand in for the other.
     */
    public static final int Base_DialogWindowTitleBackground_AppCompat = 2131558570;
    public static final int Base_DialogWindowTitle_AppCompat = 2131558569;
    public static final int Base_TextAppearance_AppCompat = 2131558473;
    public static final int Base_TextAppearance_AppCompat_Body1 = 2131558474;
    public static final int Base_TextAppearance_AppCompat_Body2 = 2131558475;
    /**
     * Button is 2131558431, far below its listed neighbours Body2 (2131558475) and Caption
     * (2131558476). Code that treats a numeric range as one family of text appearances would miss
     * this entry.
     */
    public static final int Base_TextAppearance_AppCompat_Button = 2131558431;
    public static final int Base_TextAppearance_AppCompat_Caption = 2131558476;
    public static final int Base_TextAppearance_AppCompat_Display1 = 2131558477;
    public static final int Base_TextAppearance_AppCompat_Display2 = 2131558478;
    public static final int Base_TextAppearance_AppCompat_Display3 = 2131558479;
    public static final int Base_TextAppearance_AppCompat_Display4 = 2131558480;
    public static final int Base_TextAppearance_AppCompat_Headline = 2131558481;
    /**
     * The Inverse variants in this group form their own block of consecutive values, from Inverse
     * at 2131558409 through Large_Inverse 2131558410, Medium_Inverse 2131558411, Small_Inverse
     * 2131558412 and Subhead_Inverse 2131558413 to Title_Inverse at 2131558414. That block sits
     * well apart from the plain sizes, which lie between 2131558473 and 2131558505. Each plain and
     * inverse pair must therefore be looked up by name and never by a fixed offset.
     */
    public static final int Base_TextAppearance_AppCompat_Inverse = 2131558409;
    public static final int Base_TextAppearance_AppCompat_Large = 2131558482;
    public static final int Base_TextAppearance_AppCompat_Large_Inverse = 2131558410;
    public static final int Base_TextAppearance_AppCompat_Light_Widget_PopupMenu_Large = 2131558483;
    public static final int Base_TextAppearance_AppCompat_Light_Widget_PopupMenu_Small = 2131558484;
    public static final int Base_TextAppearance_AppCompat_Medium = 2131558485;
    public static final int Base_TextAppearance_AppCompat_Medium_Inverse = 2131558411;
    public static final int Base_TextAppearance_AppCompat_Menu = 2131558486;
    /**
     * SearchResult takes 2131558571, while the Subtitle and Title entries whose names extend it
     * take 2131558487 and 2131558488. One name being a prefix of another says nothing about how
     * close their numbers are.
     */
    public static final int Base_TextAppearance_AppCompat_SearchResult = 2131558571;
    public static final int Base_TextAppearance_AppCompat_SearchResult_Subtitle = 2131558487;
    public static final int Base_TextAppearance_AppCompat_SearchResult_Title = 2131558488;
    public static final int Base_TextAppearance_AppCompat_Small = 2131558489;
    public static final int Base_TextAppearance_AppCompat_Small_Inverse = 2131558412;
    public static final int Base_TextAppearance_AppCompat_Subhead = 2131558490;
    public static final int Base_TextAppearance_AppCompat_Subhead_Inverse = 2131558413;
    public static final int Base_TextAppearance_AppCompat_Title = 2131558491;
    public static final int Base_TextAppearance_AppCompat_Title_Inverse = 2131558414;
    public static final int Base_TextAppearance_AppCompat_Widget_ActionBar_Menu = 2131558492;
    public static final int Base_TextAppearance_AppCompat_Widget_ActionBar_Subtitle = 2131558493;
    public static final int Base_TextAppearance_AppCompat_Widget_ActionBar_Subtitle_Inverse = 2131558494;
    public static final int Base_TextAppearance_AppCompat_Widget_ActionBar_Title = 2131558495;
    public static final int Base_TextAppearance_AppCompat_Widget_ActionBar_Title_Inverse = 2131558496;
    public static final int Base_TextAppearance_AppCompat_Widget_ActionMode_Subtitle = 2131558497;
    public static final int Base_TextAppearance_AppCompat_Widget_ActionMode_Title = 2131558498;
    public static final int Base_TextAppearance_AppCompat_Widget_Button = 2131558499;
    /**
     * Widget_Button_Inverse is 2131558553. That places it between the Base_V22 values (2131558551,
     * 2131558552) and the Base_V23 values (2131558554, 2131558555), not next to Widget_Button at
     * 2131558499.
     */
    public static final int Base_TextAppearance_AppCompat_Widget_Button_Inverse = 2131558553;
    public static final int Base_TextAppearance_AppCompat_Widget_DropDownItem = 2131558572;
    public static final int Base_TextAppearance_AppCompat_Widget_PopupMenu_Large = 2131558500;
    public static final int Base_TextAppearance_AppCompat_Widget_PopupMenu_Small = 2131558501;
    public static final int Base_TextAppearance_AppCompat_Widget_Switch = 2131558502;
    public static final int Base_TextAppearance_AppCompat_Widget_TextView_SpinnerItem = 2131558503;
    public static final int Base_TextAppearance_Widget_AppCompat_ExpandedMenu_Item = 2131558573;
    public static final int Base_TextAppearance_Widget_AppCompat_Toolbar_Subtitle = 2131558504;
    public static final int Base_TextAppearance_Widget_AppCompat_Toolbar_Title = 2131558505;
    /**
     * The five Base_ThemeOverlay entries are listed ahead of Base_Theme_ because 'O' sorts before
     * '_'. In this case their numbers are consecutive, 2131558582 through 2131558586.
     */
    public static final int Base_ThemeOverlay_AppCompat = 2131558582;
    public static final int Base_ThemeOverlay_AppCompat_ActionBar = 2131558583;
    public static final int Base_ThemeOverlay_AppCompat_Dark = 2131558584;
    public static final int Base_ThemeOverlay_AppCompat_Dark_ActionBar = 2131558585;
    public static final int Base_ThemeOverlay_AppCompat_Light = 2131558586;
    /**
     * In the Base_Theme group only some neighbours are adjacent in value. Dialog_Alert,
     * Dialog_FixedSize and Dialog_MinWidth run from 2131558575 to 2131558577, yet Dialog itself is
     * 2131558415 and DialogWhenLarge is 2131558402, near the bottom of the class's whole range.
     */
    public static final int Base_Theme_AppCompat = 2131558506;
    public static final int Base_Theme_AppCompat_CompactMenu = 2131558574;
    public static final int Base_Theme_AppCompat_Dialog = 2131558415;
    public static final int Base_Theme_AppCompat_DialogWhenLarge = 2131558402;
    public static final int Base_Theme_AppCompat_Dialog_Alert = 2131558575;
    public static final int Base_Theme_AppCompat_Dialog_FixedSize = 2131558576;
    public static final int Base_Theme_AppCompat_Dialog_MinWidth = 2131558577;
    public static final int Base_Theme_AppCompat_Light = 2131558507;
    public static final int Base_Theme_AppCompat_Light_DarkActionBar = 2131558578;
    public static final int Base_Theme_AppCompat_Light_Dialog = 2131558416;
    public static final int Base_Theme_AppCompat_Light_DialogWhenLarge = 2131558403;
    public static final int Base_Theme_AppCompat_Light_Dialog_Alert = 2131558579;
    public static final int Base_Theme_AppCompat_Light_Dialog_FixedSize = 2131558580;
    public static final int Base_Theme_AppCompat_Light_Dialog_MinWidth = 2131558581;
    /**
     * The Base_V groups are widely spread. V11 uses 2131558417 and 2131558418, V12 uses 2131558427
     * and 2131558428, and V21 runs from 2131558508 to 2131558511. V22 and V23 lie between
     * 2131558551 and 2131558555, and V7 runs from 2131558587 to 2131558592. The digits in these
     * names give no hint of the values.
     */
    public static final int Base_V11_Theme_AppCompat_Dialog = 2131558417;
    public static final int Base_V11_Theme_AppCompat_Light_Dialog = 2131558418;
    public static final int Base_V12_Widget_AppCompat_AutoCompleteTextView = 2131558427;
    public static final int Base_V12_Widget_AppCompat_EditText = 2131558428;
    public static final int Base_V21_Theme_AppCompat = 2131558508;
    public static final int Base_V21_Theme_AppCompat_Dialog = 2131558509;
    public static final int Base_V21_Theme_AppCompat_Light = 2131558510;
    public static final int Base_V21_Theme_AppCompat_Light_Dialog = 2131558511;
    public static final int Base_V22_Theme_AppCompat = 2131558551;
    public static final int Base_V22_Theme_AppCompat_Light = 2131558552;
    public static final int Base_V23_Theme_AppCompat = 2131558554;
    public static final int Base_V23_Theme_AppCompat_Light = 2131558555;
    public static final int Base_V7_Theme_AppCompat = 2131558587;
    public static final int Base_V7_Theme_AppCompat_Dialog = 2131558588;
    public static final int Base_V7_Theme_AppCompat_Light = 2131558589;
    public static final int Base_V7_Theme_AppCompat_Light_Dialog = 2131558590;
    public static final int Base_V7_Widget_AppCompat_AutoCompleteTextView = 2131558591;
    public static final int Base_V7_Widget_AppCompat_EditText = 2131558592;
    /**
     * Base_Widget_AppCompat_ActionBar is 2131558593, while TabText a few lines below drops to
     * 2131558512. The Base_Widget block mixes numbers from separate ranges, so no entry here can
     * be found by counting from another.
     */
    public static final int Base_Widget_AppCompat_ActionBar = 2131558593;
    public static final int Base_Widget_AppCompat_ActionBar_Solid = 2131558594;
    public static final int Base_Widget_AppCompat_ActionBar_TabBar = 2131558595;
    public static final int Base_Widget_AppCompat_ActionBar_TabText = 2131558512;
    public static final int Base_Widget_AppCompat_ActionBar_TabView = 2131558513;
    public static final int Base_Widget_AppCompat_ActionButton = 2131558514;
    public static final int Base_Widget_AppCompat_ActionButton_CloseMode = 2131558515;
    public static final int Base_Widget_AppCompat_ActionButton_Overflow = 2131558516;
    public static final int Base_Widget_AppCompat_ActionMode = 2131558596;
    public static final int Base_Widget_AppCompat_ActivityChooserView = 2131558597;
    public static final int Base_Widget_AppCompat_AutoCompleteTextView = 2131558429;
    public static final int Base_Widget_AppCompat_Button = 2131558517;
    /**
     * ButtonBar is listed before the Button_ entries because 'B' sorts before '_'. Its value,
     * 2131558521, is still above Button_Borderless (2131558518) and Button_Small (2131558520). The
     * same split between listing order and value order appears again in the Native_ and
     * Widget_AppCompat groups.
     */
    public static final int Base_Widget_AppCompat_ButtonBar = 2131558521;
    public static final int Base_Widget_AppCompat_ButtonBar_AlertDialog = 2131558599;
    public static final int Base_Widget_AppCompat_Button_Borderless = 2131558518;
    public static final int Base_Widget_AppCompat_Button_Borderless_Colored = 2131558519;
    public static final int Base_Widget_AppCompat_Button_ButtonBar_AlertDialog = 2131558598;
    public static final int Base_Widget_AppCompat_Button_Colored = 2131558556;
    public static final int Base_Widget_AppCompat_Button_Small = 2131558520;
    public static final int Base_Widget_AppCompat_CompoundButton_CheckBox = 2131558522;
    public static final int Base_Widget_AppCompat_CompoundButton_RadioButton = 2131558523;
    public static final int Base_Widget_AppCompat_CompoundButton_Switch = 2131558600;
    /**
     * At 2131558400 this is the smallest value in the class. Its Common variant on the next line
     * is 2131558601, about two hundred higher.
     */
    public static final int Base_Widget_AppCompat_DrawerArrowToggle = 2131558400;
    public static final int Base_Widget_AppCompat_DrawerArrowToggle_Common = 2131558601;
    public static final int Base_Widget_AppCompat_DropDownItem_Spinner = 2131558524;
    public static final int Base_Widget_AppCompat_EditText = 2131558430;
    public static final int Base_Widget_AppCompat_ImageButton = 2131558525;
    public static final int Base_Widget_AppCompat_Light_ActionBar = 2131558602;
    public static final int Base_Widget_AppCompat_Light_ActionBar_Solid = 2131558603;
    public static final int Base_Widget_AppCompat_Light_ActionBar_TabBar = 2131558604;
    public static final int Base_Widget_AppCompat_Light_ActionBar_TabText = 2131558526;
    public static final int Base_Widget_AppCompat_Light_ActionBar_TabText_Inverse = 2131558527;
    public static final int Base_Widget_AppCompat_Light_ActionBar_TabView = 2131558528;
    public static final int Base_Widget_AppCompat_Light_PopupMenu = 2131558529;
    public static final int Base_Widget_AppCompat_Light_PopupMenu_Overflow = 2131558530;
    public static final int Base_Widget_AppCompat_ListPopupWindow = 2131558531;
    public static final int Base_Widget_AppCompat_ListView = 2131558532;
    public static final int Base_Widget_AppCompat_ListView_DropDown = 2131558533;
    public static final int Base_Widget_AppCompat_ListView_Menu = 2131558534;
    public static final int Base_Widget_AppCompat_PopupMenu = 2131558535;
    public static final int Base_Widget_AppCompat_PopupMenu_Overflow = 2131558536;
    public static final int Base_Widget_AppCompat_PopupWindow = 2131558605;
    /**
     * ProgressBar and its Horizontal variant, at 2131558419 and 2131558420, share the consecutive
     * run from 2131558417 to 2131558425 with the V11 and Platform entries. They are not near
     * RatingBar at 2131558537.
     */
    public static final int Base_Widget_AppCompat_ProgressBar = 2131558419;
    public static final int Base_Widget_AppCompat_ProgressBar_Horizontal = 2131558420;
    public static final int Base_Widget_AppCompat_RatingBar = 2131558537;
    public static final int Base_Widget_AppCompat_SearchView = 2131558606;
    public static final int Base_Widget_AppCompat_SearchView_ActionBar = 2131558607;
    public static final int Base_Widget_AppCompat_SeekBar = 2131558538;
    public static final int Base_Widget_AppCompat_Spinner = 2131558539;
    public static final int Base_Widget_AppCompat_Spinner_Underlined = 2131558540;
    public static final int Base_Widget_AppCompat_TextView_SpinnerItem = 2131558541;
    public static final int Base_Widget_AppCompat_Toolbar = 2131558608;
    public static final int Base_Widget_AppCompat_Toolbar_Button_Navigation = 2131558542;
    /**
     * This is the last Base_ entry, at 2131558609. The next listed constant,
     * Native_AlertDialog_AppCompat, is 2131558630, a jump of 21, and no constant in this class
     * falls in between.
     */
    public static final int Base_Widget_Design_TabLayout = 2131558609;
    public static final int Native_AlertDialog_AppCompat = 2131558630;
    public static final int Native_AlertDialog_AppCompat_Light = 2131558631;
    public static final int Native_Animation_AppCompat_Dialog = 2131558632;
    public static final int Native_TextAppearance_AppCompat_Button = 2131558633;
    public static final int Native_TextAppearance_AppCompat_Light_SearchResult_Subtitle = 2131558634;
    public static final int Native_TextAppearance_AppCompat_Light_SearchResult_Title = 2131558635;
    public static final int Native_TextAppearance_AppCompat_Light_Widget_PopupMenu_Large = 2131558636;
    public static final int Native_TextAppearance_AppCompat_Light_Widget_PopupMenu_Small = 2131558637;
    public static final int Native_TextAppearance_AppCompat_Medium = 2131558638;
    public static final int Native_TextAppearance_AppCompat_Medium_Inverse = 2131558639;
    public static final int Native_TextAppearance_AppCompat_Small = 2131558640;
    public static final int Native_TextAppearance_AppCompat_Small_Inverse = 2131558641;
    public static final int Native_TextAppearance_AppCompat_Title = 2131558642;
    public static final int Native_TextAppearance_AppCompat_Widget_ActionBar_Menu = 2131558643;
    public static final int Native_TextAppearance_AppCompat_Widget_ActionBar_Subtitle = 2131558644;
    public static final int Native_TextAppearance_AppCompat_Widget_ActionBar_Subtitle_Inverse = 2131558645;
    public static final int Native_TextAppearance_AppCompat_Widget_ActionBar_Title = 2131558646;
    public static final int Native_TextAppearance_AppCompat_Widget_ActionBar_Title_Inverse = 2131558647;
    public static final int Native_TextAppearance_AppCompat_Widget_ActionMode_Subtitle = 2131558648;
    public static final int Native_TextAppearance_AppCompat_Widget_ActionMode_Title = 2131558649;
    public static final int Native_TextAppearance_AppCompat_Widget_DropDownItem = 2131558650;
    public static final int Native_TextAppearance_AppCompat_Widget_PopupMenu_Large = 2131558651;
    public static final int Native_TextAppearance_AppCompat_Widget_PopupMenu_Small = 2131558652;
    public static final int Native_TextAppearance_AppCompat_Widget_Switch = 2131558653;
    public static final int Native_TextAppearance_AppCompat_Widget_TextView_SpinnerItem = 2131558654;
    /**
     * Both Native_ThemeOverlay entries are listed before Native_Theme_ because 'O' sorts before
     * '_'. Their numbers, 2131558668 and 2131558669, come after the whole Native_Theme_ run, which
     * starts at 2131558655 and ends at 2131558667.
     */
    public static final int Native_ThemeOverlay_AppCompat_Dark_ActionBar = 2131558668;
    public static final int Native_ThemeOverlay_AppCompat_Light = 2131558669;
    public static final int Native_Theme_AppCompat = 2131558655;
    public static final int Native_Theme_AppCompat_Dialog = 2131558656;
    /**
     * 'W' sorts before '_', so DialogWhenLarge is listed ahead of Dialog_Alert and
     * Dialog_MinWidth. Its value, 2131558659, is still above theirs (2131558657 and 2131558658).
     * The Light variants below repeat this pattern with 2131558665, 2131558663 and 2131558664.
     */
    public static final int Native_Theme_AppCompat_DialogWhenLarge = 2131558659;
    public static final int Native_Theme_AppCompat_Dialog_Alert = 2131558657;
    public static final int Native_Theme_AppCompat_Dialog_MinWidth = 2131558658;
    public static final int Native_Theme_AppCompat_Light = 2131558660;
    public static final int Native_Theme_AppCompat_Light_DarkActionBar = 2131558661;
    public static final int Native_Theme_AppCompat_Light_Dialog = 2131558662;
    public static final int Native_Theme_AppCompat_Light_DialogWhenLarge = 2131558665;
    public static final int Native_Theme_AppCompat_Light_Dialog_Alert = 2131558663;
    public static final int Native_Theme_AppCompat_Light_Dialog_MinWidth = 2131558664;
    public static final int Native_Theme_AppCompat_Light_NoActionBar = 2131558666;
    public static final int Native_Theme_AppCompat_NoActionBar = 2131558667;
    /**
     * The Native_Widget entries stay inside 2131558670 to 2131558707. Like the other groups they
     * are listed by name, not by number.
     */
    public static final int Native_Widget_AppCompat_ActionBar = 2131558670;
    public static final int Native_Widget_AppCompat_ActionBar_Solid = 2131558671;
    public static final int Native_Widget_AppCompat_ActionButton = 2131558672;
    public static final int Native_Widget_AppCompat_ActionButton_CloseMode = 2131558673;
    public static final int Native_Widget_AppCompat_ActionButton_Overflow = 2131558674;
    public static final int Native_Widget_AppCompat_AutoCompleteTextView = 2131558675;
    public static final int Native_Widget_AppCompat_Button = 2131558676;
    /**
     * ButtonBar (2131558679) and ButtonBar_AlertDialog (2131558680) are listed before
     * Button_ButtonBar_AlertDialog (2131558677) and Button_Small (2131558678). The values here
     * follow the opposite order from the listing.
     */
    public static final int Native_Widget_AppCompat_ButtonBar = 2131558679;
    public static final int Native_Widget_AppCompat_ButtonBar_AlertDialog = 2131558680;
    public static final int Native_Widget_AppCompat_Button_ButtonBar_AlertDialog = 2131558677;
    public static final int Native_Widget_AppCompat_Button_Small = 2131558678;
    public static final int Native_Widget_AppCompat_CompoundButton_CheckBox = 2131558681;
    public static final int Native_Widget_AppCompat_CompoundButton_RadioButton = 2131558682;
    public static final int Native_Widget_AppCompat_CompoundButton_Switch = 2131558683;
    public static final int Native_Widget_AppCompat_DropDownItem_Spinner = 2131558684;
    public static final int Native_Widget_AppCompat_EditText = 2131558685;
    public static final int Native_Widget_AppCompat_ImageButton = 2131558686;
    public static final int Native_Widget_AppCompat_Light_ActionBar = 2131558687;
    public static final int Native_Widget_AppCompat_Light_ActionBar_Solid = 2131558688;
    public static final int Native_Widget_AppCompat_Light_ActionButton_Overflow = 2131558689;
    public static final int Native_Widget_AppCompat_Light_AutoCompleteTextView = 2131558690;
    public static final int Native_Widget_AppCompat_Light_ListView_DropDown = 2131558691;
    public static final int Native_Widget_AppCompat_Light_PopupMenu = 2131558692;
    public static final int Native_Widget_AppCompat_Light_PopupMenu_Overflow = 2131558693;
    public static final int Native_Widget_AppCompat_ListPopupWindow = 2131558694;
    public static final int Native_Widget_AppCompat_ListView_DropDown = 2131558695;
    public static final int Native_Widget_AppCompat_PopupMenu = 2131558696;
    public static final int Native_Widget_AppCompat_PopupMenu_Overflow = 2131558697;
    public static final int Native_Widget_AppCompat_ProgressBar_Horizontal = 2131558698;
    public static final int Native_Widget_AppCompat_RatingBar = 2131558699;
    public static final int Native_Widget_AppCompat_SearchView = 2131558700;
    public static final int Native_Widget_AppCompat_SeekBar = 2131558701;
    public static final int Native_Widget_AppCompat_Spinner = 2131558702;
    public static final int Native_Widget_AppCompat_Spinner_DropDown = 2131558703;
    public static final int Native_Widget_AppCompat_Spinner_DropDown_ActionBar = 2131558704;
    public static final int Native_Widget_AppCompat_TextView_SpinnerItem = 2131558705;
    public static final int Native_Widget_AppCompat_Toolbar = 2131558706;
    public static final int Native_Widget_AppCompat_Toolbar_Button_Navigation = 2131558707;
    /**
     * The Platform values come from three separate places. The plain, V11 and Spinner entries use
     * 2131558421 to 2131558425, the V14 entries use 2131558432 and 2131558433, and the
     * ThemeOverlay entries use 2131558546 to 2131558548.
     */
    public static final int Platform_AppCompat = 2131558421;
    public static final int Platform_AppCompat_Light = 2131558422;
    public static final int Platform_ThemeOverlay_AppCompat = 2131558546;
    public static final int Platform_ThemeOverlay_AppCompat_Dark = 2131558547;
    public static final int Platform_ThemeOverlay_AppCompat_Light = 2131558548;
    public static final int Platform_V11_AppCompat = 2131558423;
    public static final int Platform_V11_AppCompat_Light = 2131558424;
    public static final int Platform_V14_AppCompat = 2131558432;
    public static final int Platform_V14_AppCompat_Light = 2131558433;
    public static final int Platform_Widget_AppCompat_Spinner = 2131558425;
    /**
     * All thirteen RtlOverlay entries fall in the run from 2131558439 to 2131558451. They lie
     * between the StatusBar entries below 2131558439 and the higher Base_TextAppearance values
     * that start at 2131558473.
     */
    public static final int RtlOverlay_DialogWindowTitle_AppCompat = 2131558439;
    public static final int RtlOverlay_Widget_AppCompat_ActionBar_TitleItem = 2131558440;
    public static final int RtlOverlay_Widget_AppCompat_ActionButton_Overflow = 2131558441;
    public static final int RtlOverlay_Widget_AppCompat_DialogTitle_Icon = 2131558442;
    public static final int RtlOverlay_Widget_AppCompat_PopupMenuItem = 2131558443;
    public static final int RtlOverlay_Widget_AppCompat_PopupMenuItem_InternalGroup = 2131558444;
    public static final int RtlOverlay_Widget_AppCompat_PopupMenuItem_Text = 2131558445;
    /**
     * SearchView_MagIcon is listed before the Search_DropDown entries because 'V' sorts before
     * '_'. Its value, 2131558451, is the highest in the RtlOverlay group, while Search_DropDown
     * starts at 2131558446.
     */
    public static final int RtlOverlay_Widget_AppCompat_SearchView_MagIcon = 2131558451;
    public static final int RtlOverlay_Widget_AppCompat_Search_DropDown = 2131558446;
    public static final int RtlOverlay_Widget_AppCompat_Search_DropDown_Icon1 = 2131558447;
    public static final int RtlOverlay_Widget_AppCompat_Search_DropDown_Icon2 = 2131558448;
    public static final int RtlOverlay_Widget_AppCompat_Search_DropDown_Query = 2131558449;
    public static final int RtlOverlay_Widget_AppCompat_Search_DropDown_Text = 2131558450;
    /**
     * In the TextAppearance_AppCompat entries, each constant is exactly one more than the one
     * listed above it. The run goes from 2131558710 here down to Widget_TextView_SpinnerItem at
     * 2131558754, for 45 entries. For example, Menu is the twentieth entry and equals 2131558710 +
     * 19 = 2131558729.
     */
    public static final int TextAppearance_AppCompat = 2131558710;
    public static final int TextAppearance_AppCompat_Body1 = 2131558711;
    public static final int TextAppearance_AppCompat_Body2 = 2131558712;
    public static final int TextAppearance_AppCompat_Button = 2131558713;
    public static final int TextAppearance_AppCompat_Caption = 2131558714;
    public static final int TextAppearance_AppCompat_Display1 = 2131558715;
    public static final int TextAppearance_AppCompat_Display2 = 2131558716;
    public static final int TextAppearance_AppCompat_Display3 = 2131558717;
    public static final int TextAppearance_AppCompat_Display4 = 2131558718;
    public static final int TextAppearance_AppCompat_Headline = 2131558719;
    public static final int TextAppearance_AppCompat_Inverse = 2131558720;
    public static final int TextAppearance_AppCompat_Large = 2131558721;
    public static final int TextAppearance_AppCompat_Large_Inverse = 2131558722;
    public static final int TextAppearance_AppCompat_Light_SearchResult_Subtitle = 2131558723;
    public static final int TextAppearance_AppCompat_Light_SearchResult_Title = 2131558724;
    public static final int TextAppearance_AppCompat_Light_Widget_PopupMenu_Large = 2131558725;
    public static final int TextAppearance_AppCompat_Light_Widget_PopupMenu_Small = 2131558726;
    public static final int TextAppearance_AppCompat_Medium = 2131558727;
    public static final int TextAppearance_AppCompat_Medium_Inverse = 2131558728;
    public static final int TextAppearance_AppCompat_Menu = 2131558729;
    public static final int TextAppearance_AppCompat_SearchResult_Subtitle = 2131558730;
    public static final int TextAppearance_AppCompat_SearchResult_Title = 2131558731;
    public static final int TextAppearance_AppCompat_Small = 2131558732;
    public static final int TextAppearance_AppCompat_Small_Inverse = 2131558733;
    public static final int TextAppearance_AppCompat_Subhead = 2131558734;
    public static final int TextAppearance_AppCompat_Subhead_Inverse = 2131558735;
    public static final int TextAppearance_AppCompat_Title = 2131558736;
    public static final int TextAppearance_AppCompat_Title_Inverse = 2131558737;
    public static final int TextAppearance_AppCompat_Widget_ActionBar_Menu = 2131558738;
    public static final int TextAppearance_AppCompat_Widget_ActionBar_Subtitle = 2131558739;
    public static final int TextAppearance_AppCompat_Widget_ActionBar_Subtitle_Inverse = 2131558740;
    public static final int TextAppearance_AppCompat_Widget_ActionBar_Title = 2131558741;
    public static final int TextAppearance_AppCompat_Widget_ActionBar_Title_Inverse = 2131558742;
    public static final int TextAppearance_AppCompat_Widget_ActionBar_Title_Preview = 2131558743;
    public static final int TextAppearance_AppCompat_Widget_ActionMode_Subtitle = 2131558744;
    public static final int TextAppearance_AppCompat_Widget_ActionMode_Subtitle_Inverse = 2131558745;
    public static final int TextAppearance_AppCompat_Widget_ActionMode_Title = 2131558746;
    public static final int TextAppearance_AppCompat_Widget_ActionMode_Title_Inverse = 2131558747;
    public static final int TextAppearance_AppCompat_Widget_Button = 2131558748;
    public static final int TextAppearance_AppCompat_Widget_Button_Inverse = 2131558749;
    public static final int TextAppearance_AppCompat_Widget_DropDownItem = 2131558750;
    public static final int TextAppearance_AppCompat_Widget_PopupMenu_Large = 2131558751;
    public static final int TextAppearance_AppCompat_Widget_PopupMenu_Small = 2131558752;
    public static final int TextAppearance_AppCompat_Widget_Switch = 2131558753;
    public static final int TextAppearance_AppCompat_Widget_TextView_SpinnerItem = 2131558754;
    /**
     * The TextAppearance_Design entries carry on straight after the run above. They go from
     * 2131558755 here to Tab at 2131558761, still one step per entry.
     */
    public static final int TextAppearance_Design_CollapsingToolbar_Expanded = 2131558755;
    public static final int TextAppearance_Design_Counter = 2131558756;
    public static final int TextAppearance_Design_Counter_Overflow = 2131558757;
    public static final int TextAppearance_Design_Error = 2131558758;
    public static final int TextAppearance_Design_Hint = 2131558759;
    public static final int TextAppearance_Design_Snackbar_Message = 2131558760;
    public static final int TextAppearance_Design_Tab = 2131558761;
    /**
     * The StatusBar entries break the rising sequence and drop back to 2131558434 through
     * 2131558438. The Widget_AppCompat text appearances listed after them resume at 2131558762.
     */
    public static final int TextAppearance_StatusBar_EventContent = 2131558434;
    public static final int TextAppearance_StatusBar_EventContent_Info = 2131558435;
    public static final int TextAppearance_StatusBar_EventContent_Line2 = 2131558436;
    public static final int TextAppearance_StatusBar_EventContent_Time = 2131558437;
    public static final int TextAppearance_StatusBar_EventContent_Title = 2131558438;
    public static final int TextAppearance_Widget_AppCompat_ExpandedMenu_Item = 2131558762;
    public static final int TextAppearance_Widget_AppCompat_Toolbar_Subtitle = 2131558763;
    public static final int TextAppearance_Widget_AppCompat_Toolbar_Title = 2131558764;
    /**
     * Four ThemeOverlay entries use 2131558788, 2131558789, 2131558790 and 2131558791.
     * Dark_ActionBar, listed between them, is 2131558550, near the Platform_ThemeOverlay values.
     */
    public static final int ThemeOverlay_AppCompat = 2131558788;
    public static final int ThemeOverlay_AppCompat_ActionBar = 2131558789;
    public static final int ThemeOverlay_AppCompat_Dark = 2131558790;
    public static final int ThemeOverlay_AppCompat_Dark_ActionBar = 2131558550;
    public static final int ThemeOverlay_AppCompat_Light = 2131558791;
    /**
     * The Theme_ entries run from 2131558767 to 2131558780 in listing order, apart from the two
     * DialogWhenLarge entries. Those take 2131558404 and 2131558405, close to the smallest value
     * in the class.
     */
    public static final int Theme_AppCompat = 2131558767;
    public static final int Theme_AppCompat_CompactMenu = 2131558768;
    public static final int Theme_AppCompat_Dialog = 2131558769;
    public static final int Theme_AppCompat_DialogWhenLarge = 2131558404;
    public static final int Theme_AppCompat_Dialog_Alert = 2131558770;
    public static final int Theme_AppCompat_Dialog_FixedSize = 2131558771;
    public static final int Theme_AppCompat_Dialog_MinWidth = 2131558772;
    public static final int Theme_AppCompat_Light = 2131558773;
    public static final int Theme_AppCompat_Light_DarkActionBar = 2131558774;
    public static final int Theme_AppCompat_Light_Dialog = 2131558775;
    public static final int Theme_AppCompat_Light_DialogWhenLarge = 2131558405;
    public static final int Theme_AppCompat_Light_Dialog_Alert = 2131558776;
    public static final int Theme_AppCompat_Light_Dialog_FixedSize = 2131558777;
    public static final int Theme_AppCompat_Light_Dialog_MinWidth = 2131558778;
    public static final int Theme_AppCompat_Light_NoActionBar = 2131558779;
    public static final int Theme_AppCompat_NoActionBar = 2131558780;
    /**
     * The Widget_AppCompat entries span 2131558794 to 2131558865. Their listing order and value
     * order disagree where '_' meets a letter. For example, Button is 2131558806, the Button_
     * variants take 2131558807 to 2131558811, and ButtonBar, which is listed above those variants,
     * takes 2131558812.
     */
    public static final int Widget_AppCompat_ActionBar = 2131558794;
    public static final int Widget_AppCompat_ActionBar_Preview = 2131558795;
    public static final int Widget_AppCompat_ActionBar_Solid = 2131558796;
    public static final int Widget_AppCompat_ActionBar_TabBar = 2131558797;
    public static final int Widget_AppCompat_ActionBar_TabText = 2131558798;
    public static final int Widget_AppCompat_ActionBar_TabView = 2131558799;
    public static final int Widget_AppCompat_ActionButton = 2131558800;
    public static final int Widget_AppCompat_ActionButton_CloseMode = 2131558801;
    public static final int Widget_AppCompat_ActionButton_Overflow = 2131558802;
    public static final int Widget_AppCompat_ActionMode = 2131558803;
    public static final int Widget_AppCompat_ActivityChooserView = 2131558804;
    public static final int Widget_AppCompat_AutoCompleteTextView = 2131558805;
    public static final int Widget_AppCompat_Button = 2131558806;
    public static final int Widget_AppCompat_ButtonBar = 2131558812;
    public static final int Widget_AppCompat_ButtonBar_AlertDialog = 2131558813;
    public static final int Widget_AppCompat_Button_Borderless = 2131558807;
    public static final int Widget_AppCompat_Button_Borderless_Colored = 2131558808;
    public static final int Widget_AppCompat_Button_ButtonBar_AlertDialog = 2131558809;
    public static final int Widget_AppCompat_Button_Colored = 2131558810;
    public static final int Widget_AppCompat_Button_Small = 2131558811;
    public static final int Widget_AppCompat_CompoundButton_CheckBox = 2131558814;
    public static final int Widget_AppCompat_CompoundButton_RadioButton = 2131558815;
    public static final int Widget_AppCompat_CompoundButton_Switch = 2131558816;
    public static final int Widget_AppCompat_DrawerArrowToggle = 2131558817;
    public static final int Widget_AppCompat_DropDownItem_Spinner = 2131558818;
    public static final int Widget_AppCompat_EditText = 2131558819;
    /**
     * ExpandableListView (2131558820) and HorizontalScrollView (2131558821) sit between the
     * EditText and ImageButton values. Widget_AppCompat_ExpandableListView is a different constant
     * from AsusBase_Widget_AppCompat_ExpandableListView at 2131558407, and the two must not be
     * swapped even though their names end alike.
     */
    public static final int Widget_AppCompat_ExpandableListView = 2131558820;
    public static final int Widget_AppCompat_HorizontalScrollView = 2131558821;
    public static final int Widget_AppCompat_ImageButton = 2131558822;
    public static final int Widget_AppCompat_Light_ActionBar = 2131558823;
    public static final int Widget_AppCompat_Light_ActionBar_Solid = 2131558824;
    public static final int Widget_AppCompat_Light_ActionBar_Solid_Inverse = 2131558825;
    public static final int Widget_AppCompat_Light_ActionBar_TabBar = 2131558826;
    public static final int Widget_AppCompat_Light_ActionBar_TabBar_Inverse = 2131558827;
    public static final int Widget_AppCompat_Light_ActionBar_TabText = 2131558828;
    public static final int Widget_AppCompat_Light_ActionBar_TabText_Inverse = 2131558829;
    public static final int Widget_AppCompat_Light_ActionBar_TabView = 2131558830;
    public static final int Widget_AppCompat_Light_ActionBar_TabView_Inverse = 2131558831;
    public static final int Widget_AppCompat_Light_ActionButton = 2131558832;
    public static final int Widget_AppCompat_Light_ActionButton_CloseMode = 2131558833;
    public static final int Widget_AppCompat_Light_ActionButton_Overflow = 2131558834;
    public static final int Widget_AppCompat_Light_ActionMode_Inverse = 2131558835;
    public static final int Widget_AppCompat_Light_ActivityChooserView = 2131558836;
    public static final int Widget_AppCompat_Light_AutoCompleteTextView = 2131558837;
    public static final int Widget_AppCompat_Light_DropDownItem_Spinner = 2131558838;
    public static final int Widget_AppCompat_Light_ListPopupWindow = 2131558839;
    public static final int Widget_AppCompat_Light_ListView_DropDown = 2131558840;
    public static final int Widget_AppCompat_Light_PopupMenu = 2131558841;
    public static final int Widget_AppCompat_Light_PopupMenu_Overflow = 2131558842;
    public static final int Widget_AppCompat_Light_SearchView = 2131558843;
    public static final int Widget_AppCompat_Light_Spinner_DropDown_ActionBar = 2131558844;
    public static final int Widget_AppCompat_ListPopupWindow = 2131558845;
    public static final int Widget_AppCompat_ListView = 2131558846;
    public static final int Widget_AppCompat_ListView_DropDown = 2131558847;
    public static final int Widget_AppCompat_ListView_Menu = 2131558848;
    public static final int Widget_AppCompat_PopupMenu = 2131558849;
    public static final int Widget_AppCompat_PopupMenu_Overflow = 2131558850;
    public static final int Widget_AppCompat_PopupWindow = 2131558851;
    public static final int Widget_AppCompat_ProgressBar = 2131558852;
    public static final int Widget_AppCompat_ProgressBar_Horizontal = 2131558853;
    public static final int Widget_AppCompat_RatingBar = 2131558854;
    public static final int Widget_AppCompat_ScrollView = 2131558855;
    public static final int Widget_AppCompat_SearchView = 2131558856;
    public static final int Widget_AppCompat_SearchView_ActionBar = 2131558857;
    public static final int Widget_AppCompat_SeekBar = 2131558858;
    public static final int Widget_AppCompat_Spinner = 2131558859;
    public static final int Widget_AppCompat_Spinner_DropDown_ActionBar = 2131558860;
    public static final int Widget_AppCompat_Spinner_Underlined = 2131558861;
    public static final int Widget_AppCompat_TabWidget = 2131558862;
    public static final int Widget_AppCompat_TextView_SpinnerItem = 2131558863;
    public static final int Widget_AppCompat_Toolbar = 2131558864;
    public static final int Widget_AppCompat_Toolbar_Button_Navigation = 2131558865;
    /**
     * The Widget_Design entries run from 2131558866 to 2131558873, except TabLayout, which is set
     * far lower.
     */
    public static final int Widget_Design_AppBarLayout = 2131558866;
    public static final int Widget_Design_CollapsingToolbar = 2131558867;
    public static final int Widget_Design_CoordinatorLayout = 2131558868;
    public static final int Widget_Design_FloatingActionButton = 2131558869;
    public static final int Widget_Design_NavigationView = 2131558870;
    public static final int Widget_Design_ScrimInsetsFrameLayout = 2131558871;
    public static final int Widget_Design_Snackbar = 2131558872;
    /**
     * At 2131558401 this is the second smallest value in the class. It is a different constant
     * from Base_Widget_Design_TabLayout (2131558609) and from TextAppearance_Design_Tab
     * (2131558761).
     */
    public static final int Widget_Design_TabLayout = 2131558401;
    /**
     * At 2131558873 this is the largest value in the class. It ends the Widget_Design run one
     * above ScrimInsetsFrameLayout and Snackbar, which are 2131558871 and 2131558872.
     */
    public static final int Widget_Design_TextInputLayout = 2131558873;
}
