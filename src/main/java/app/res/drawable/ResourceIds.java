/*
 * Publishes a fixed table of numbers as public static final fields and declares no methods, so all
 * behaviour lives in the code that reads them. INDEX_1 through INDEX_328 are single int constants,
 * and GROUP_1 through GROUP_142 are int arrays, with each GROUP_n declared directly after INDEX_n.
 * The INDEX values are compile-time constants that reading classes copy in when they are compiled.
 * The arrays are built once during class initialization, and those same array objects are then
 * shared by every reader. Nothing in the class ties an INDEX value to a position in any array, and
 * arrays that repeat each other's values are still separate objects.
 */
package app.res.drawable;

/**
 * 只是用来获取全局id
 */
public final class ResourceIds {


    /**
     * A static final int set from a literal is a constant variable. The number 3 is copied into
     * each class that reads INDEX_1 when that class is compiled, so editing it here reaches those
     * readers only after they are recompiled as well. The same holds for every INDEX constant
     * below. This is also why they can serve as switch labels or annotation values while the GROUP
     * arrays cannot.
     */
    public static final int INDEX_1 = 3;

    /**
     * Brackets after the name give the same int[] type as the other arrays. GROUP_1 holds 29
     * entries, so valid positions run 0 to 28. The final modifier fixes only the reference: any
     * code can overwrite an element, and every reader shares this one array and sees the change.
     * Code that needs altered values should work on GROUP_1.clone().
     */
    public static final int GROUP_1[] = {
            2130968651 , 2130968658 , 2130968659 , 2130968866 , 2130968867 , 2130968868 , 2130968869 , 2130968870 , 2130968871 , 2130968910 , 2130968937 , 2130968938 , 2130968971 , 2130969097 , 2130969105 , 2130969111 , 2130969112 , 2130969116 , 2130969134 , 2130969159 , 2130969283 , 2130969413 , 2130969467 , 2130969487 , 2130969488 , 2130969618 , 2130969622 , 2130969761 , 2130969775 };

    /**
     * INDEX_2 is 9, while GROUP_2 below has a single element and accepts only position 0. An INDEX
     * value cannot be assumed to be a position in the array that shares its number.
     */
    public static final int INDEX_2 = 9;

    /**
     * A one-element array is still its own object. Its value 16842931 also opens GROUP_43,
     * GROUP_68 and GROUP_101, and each of those copies must be edited separately.
     */
    public static final int[] GROUP_2 = {
            16842931 };

    /**
     * INDEX values repeat: INDEX_3, INDEX_7 and INDEX_48 are all 10. A value alone therefore does
     * not say which constant was meant, and two such constants used as labels in one switch are
     * rejected as duplicate case labels.
     */
    public static final int INDEX_3 = 10;

    /**
     * The single value 16843071 recurs in GROUP_27, GROUP_38, GROUP_39, GROUP_41, GROUP_132 and
     * GROUP_135, so a change here leaves all of those unchanged.
     */
    public static final int[] GROUP_3 = {
            16843071 };

    public static final int INDEX_4 = 3;

    /**
     * GROUP_4 is empty. Its length is 0, a loop over it runs no times, and any element read such
     * as GROUP_4[0] throws ArrayIndexOutOfBoundsException. It is still a non-null array, so
     * callers can test length instead of null.
     */
    public static final int[] GROUP_4 = {
    };

    /**
     * INDEX_5 is 55, while GROUP_5 below has six entries at positions 0 to 5. This is another case
     * where the number does not fall inside the neighbouring array.
     */
    public static final int INDEX_5 = 55;

    /**
     * Five of these six values also occur in GROUP_1, in the same relative order; only 2130968801
     * does not. Because the arrays are independent, a value changed in one stays as it was in the
     * other.
     */
    public static final int[] GROUP_5 = {
            2130968651 , 2130968658 , 2130968801 , 2130969097 , 2130969622 , 2130969775 };

    public static final int INDEX_6 = 4;

    public static final int[] GROUP_6 = {
            2130969002 , 2130969140 };

    public static final int INDEX_7 = 10;

    /**
     * Entries ascend, so java.util.Arrays.binarySearch works on this array. For example, searching
     * for 2130969272 returns 3. Reordering the entries would make that search return wrong
     * results.
     */
    public static final int[] GROUP_7 = {
            16842994 , 2130968716 , 2130968719 , 2130969272 , 2130969273 , 2130969409 , 2130969557 , 2130969565 };

    public static final int INDEX_8 = 11;

    /**
     * GROUP_8 has exactly the same six values, in the same order, as GROUP_123. They are different
     * objects: GROUP_8 == GROUP_123 is false, while Arrays.equals(GROUP_8, GROUP_123) is true, and
     * an element written into one does not appear in the other.
     */
    public static final int[] GROUP_8 = {
            16843036 , 16843156 , 16843157 , 16843158 , 16843532 , 16843533 };

    public static final int INDEX_9 = 0;

    /**
     * Its last value, 16843161, is the first value of GROUP_10 and the only value of GROUP_124.
     */
    public static final int[] GROUP_9 = {
            16842960 , 16843161 };

    public static final int INDEX_10 = 0;

    public static final int[] GROUP_10 = {
            16843161 , 16843849 , 16843850 , 16843851 };

    public static final int INDEX_11 = 4;

    /**
     * Values ascend across all nine entries. Arrays.binarySearch(GROUP_11, 2130968971) returns 3.
     * A search for the absent 2130968972 returns -5, because the first larger entry, 2130969003,
     * sits at position 4, and the result is -(4) - 1.
     */
    public static final int[] GROUP_11 = {
            16842964 , 16843919 , 16844096 , 2130968971 , 2130969003 , 2130969261 , 2130969262 , 2130969263 , 2130969608 };

    public static final int INDEX_12 = 56;

    public static final int[] GROUP_12 = {
            2130969599 , 2130969600 , 2130969604 , 2130969605 };

    public static final int INDEX_13 = 5;

    public static final int[] GROUP_13 = {
            2130969257 , 2130969258 , 2130969259 };

    public static final int INDEX_14 = 11;

    /**
     * GROUP_14 is empty like GROUP_4 but is a distinct object. GROUP_4 == GROUP_14 is false,
     * whereas Arrays.equals(GROUP_4, GROUP_14) is true, since both have length 0.
     */
    public static final int[] GROUP_14 = {
    };

    public static final int INDEX_15 = 12;

    public static final int[] GROUP_15 = {
            16843033 , 2130969588 , 2130969758 , 2130969759 };

    public static final int INDEX_16 = 1;

    public static final int[] GROUP_16 = {
            16843074 , 2130969754 , 2130969755 , 2130969756 };

    public static final int INDEX_17 = 1;

    /**
     * Seven entries, all in the lower band of magnitudes used in this class, none near the values
     * above two billion.
     */
    public static final int[] GROUP_17 = {
            16842804 , 16843117 , 16843118 , 16843119 , 16843120 , 16843666 , 16843667 };

    public static final int INDEX_18 = 5;

    /**
     * Its first value, 16842804, also opens GROUP_17, GROUP_29, GROUP_86, GROUP_113, GROUP_114,
     * GROUP_133 and GROUP_135. These are eight separate arrays, so updating that value means
     * editing each of them.
     */
    public static final int[] GROUP_18 = {
            16842804 , 2130968645 , 2130968646 , 2130968647 , 2130968648 , 2130968649 , 2130968950 , 2130968951 , 2130968952 , 2130968953 , 2130968955 , 2130968956 , 2130968957 , 2130968958 , 2130968975 , 2130969037 , 2130969073 , 2130969082 , 2130969186 , 2130969265 , 2130969672 , 2130969727 };

    public static final int INDEX_19 = 57;

    /**
     * More than a hundred entries, all in ascending order. Arrays.binarySearch finds a value in
     * about seven probes rather than scanning every element, but only while that order is kept
     * when entries are added or edited.
     */
    public static final int[] GROUP_19 = {
            16842839 , 16842926 , 2130968578 , 2130968579 , 2130968580 , 2130968581 , 2130968582 , 2130968583 , 2130968584 , 2130968585 , 2130968586 , 2130968587 , 2130968588 , 2130968589 , 2130968590 , 2130968592 , 2130968593 , 2130968594 , 2130968595 , 2130968596 , 2130968597 , 2130968598 , 2130968599 , 2130968600 , 2130968601 , 2130968602 , 2130968603 , 2130968604 , 2130968605 , 2130968606 , 2130968607 , 2130968608 , 2130968609 , 2130968610 , 2130968615 , 2130968619 , 2130968620 , 2130968621 , 2130968622 , 2130968643 , 2130968689 , 2130968708 , 2130968709 , 2130968710 , 2130968711 , 2130968712 , 2130968720 , 2130968721 , 2130968748 , 2130968759 , 2130968814 , 2130968815 , 2130968816 , 2130968818 , 2130968819 , 2130968820 , 2130968821 , 2130968840 , 2130968842 , 2130968852 , 2130968881 , 2130968928 , 2130968933 , 2130968934 , 2130968940 , 2130968945 , 2130968962 , 2130968963 , 2130968967 , 2130968968 , 2130968970 , 2130969111 , 2130969128 , 2130969268 , 2130969269 , 2130969270 , 2130969271 , 2130969274 , 2130969275 , 2130969276 , 2130969277 , 2130969278 , 2130969279 , 2130969280 , 2130969281 , 2130969282 , 2130969442 , 2130969443 , 2130969444 , 2130969466 , 2130969468 , 2130969495 , 2130969497 , 2130969498 , 2130969499 , 2130969523 , 2130969528 , 2130969530 , 2130969531 , 2130969576 , 2130969577 , 2130969635 , 2130969695 , 2130969697 , 2130969698 , 2130969699 , 2130969701 , 2130969702 , 2130969703 , 2130969704 , 2130969715 , 2130969716 , 2130969778 , 2130969779 , 2130969781 , 2130969782 , 2130969820 , 2130969835 , 2130969836 , 2130969837 , 2130969838 , 2130969839 , 2130969840 , 2130969841 , 2130969842 , 2130969843 , 2130969844 };

    public static final int INDEX_20 = 6;

    public static final int[] GROUP_20 = {
            2130968652 , 2130968663 , 2130968664 , 2130968666 , 2130968667 , 2130968668 , 2130969113 , 2130969114 , 2130969340 , 2130969420 , 2130969818 , 2130969819 };

    public static final int INDEX_21 = 12;

    public static final int[] GROUP_21 = {
            16843065 , 2130969102 , 2130969135 , 2130969353 , 2130969549 , 2130969551 , 2130969790 , 2130969793 , 2130969798 };

    public static final int INDEX_22 = 13;

    /**
     * Seventeen entries. Positions 3 to 9 hold the consecutive run 2130969021 to 2130969027, so
     * GROUP_22[3 + k] equals 2130969021 + k for k from 0 to 6, as long as that run is left intact.
     */
    public static final int[] GROUP_22 = {
            2130968617 , 2130968660 , 2130968971 , 2130969021 , 2130969022 , 2130969023 , 2130969024 , 2130969025 , 2130969026 , 2130969027 , 2130969106 , 2130969348 , 2130969412 , 2130969435 , 2130969437 , 2130969438 , 2130969509 };

    public static final int INDEX_23 = 2;

    public static final int[] GROUP_23 = {
            16843072 , 2130968856 , 2130969153 };

    public static final int INDEX_24 = 6;

    /**
     * All seven values of GROUP_60 appear here, in the same order, at positions 14 to 20 of these
     * 24 entries. The two arrays are still independent, so an edit to one must be repeated in the
     * other if they are to stay in step.
     */
    public static final int[] GROUP_24 = {
            16843039 , 16843040 , 16843840 , 2130968660 , 2130968675 , 2130968676 , 2130968677 , 2130968678 , 2130968679 , 2130968681 , 2130968682 , 2130968683 , 2130968684 , 2130969091 , 2130969288 , 2130969289 , 2130969290 , 2130969435 , 2130969437 , 2130969438 , 2130969441 , 2130969535 , 2130969543 , 2130969548 };

    public static final int INDEX_25 = 58;

    public static final int[] GROUP_25 = {
            2130968626 };

    public static final int INDEX_26 = 7;

    public static final int[] GROUP_26 = {
            2130969494 , 2130969546 };

    public static final int INDEX_27 = 13;

    /**
     * Its first two values, 16843071 and 16843072, are the single value of GROUP_3 and the first
     * value of GROUP_23. Its last five, 2130968872, 873, 875, 876 and 878, skip 874 and 877, which
     * GROUP_116 does include.
     */
    public static final int[] GROUP_27 = {
            16843071 , 16843072 , 2130968724 , 2130968725 , 2130968726 , 2130968728 , 2130968729 , 2130968730 , 2130968872 , 2130968873 , 2130968875 , 2130968876 , 2130968878 };

    public static final int INDEX_28 = 0;

    /**
     * Four entries. The last three are the consecutive values 2130968745 to 2130968747, so each
     * sits exactly one above the previous.
     */
    public static final int[] GROUP_28 = {
            16843016 , 2130968745 , 2130968746 , 2130968747 };

    public static final int INDEX_29 = 14;

    /**
     * Forty-two entries, mixing both magnitude bands in ascending order. It contains the adjacent
     * pair 2130969535, 2130969543 that GROUP_83 holds on its own.
     */
    public static final int[] GROUP_29 = {
            16842804 , 16842901 , 16842904 , 16842923 , 16843039 , 16843087 , 16843237 , 2130968751 , 2130968752 , 2130968756 , 2130968757 , 2130968760 , 2130968761 , 2130968762 , 2130968764 , 2130968765 , 2130968766 , 2130968767 , 2130968768 , 2130968769 , 2130968770 , 2130968775 , 2130968776 , 2130968777 , 2130968779 , 2130968794 , 2130968795 , 2130968796 , 2130968797 , 2130968798 , 2130968799 , 2130968800 , 2130968989 , 2130969103 , 2130969117 , 2130969122 , 2130969511 , 2130969535 , 2130969543 , 2130969553 , 2130969717 , 2130969732 };

    public static final int INDEX_30 = 7;

    public static final int[] GROUP_30 = {
            2130968750 , 2130968771 , 2130968772 , 2130968773 , 2130969532 , 2130969566 , 2130969568 };

    public static final int INDEX_31 = 59;

    public static final int[] GROUP_31 = {
            2130969136 , 2130969138 , 2130969139 };

    public static final int INDEX_32 = 8;

    public static final int[] GROUP_32 = {
            2130968790 , 2130968793 };

    public static final int INDEX_33 = 14;

    public static final int[] GROUP_33 = {
            2130968791 , 2130969319 , 2130969533 };

    public static final int INDEX_34 = 1;

    public static final int[] GROUP_34 = {
            2130968805 , 2130968806 , 2130968807 , 2130968879 , 2130969005 , 2130969006 , 2130969007 , 2130969008 , 2130969009 , 2130969010 , 2130969011 , 2130969012 , 2130969020 , 2130969084 , 2130969343 , 2130969517 , 2130969519 , 2130969609 , 2130969761 , 2130969763 , 2130969764 , 2130969771 , 2130969774 , 2130969777 };

    public static final int INDEX_35 = 15;

    public static final int[] GROUP_35 = {
            2130969195 , 2130969196 };

    public static final int INDEX_36 = 0;

    /**
     * Five entries. The first value, 16843173, also occurs in GROUP_58 and GROUP_98, so those
     * three arrays each carry their own copy.
     */
    public static final int[] GROUP_36 = {
            16843173 , 16843551 , 16844359 , 2130968627 , 2130969182 };

    public static final int INDEX_37 = 0;

    public static final int[] GROUP_37 = {
            16843015 , 2130968713 , 2130968722 , 2130968723 };

    public static final int INDEX_38 = 0;

    /**
     * Long ascending array sharing the run from 2130969197 onward with GROUP_39, GROUP_41 and
     * GROUP_66. The runs are not identical: this one has 2130969215 and 2130969238, which GROUP_41
     * lacks. Each array must be compared with Arrays.equals before any two are treated as
     * interchangeable.
     */
    public static final int[] GROUP_38 = {
            16842948 , 16842960 , 16842972 , 16842996 , 16842997 , 16842999 , 16843000 , 16843001 , 16843002 , 16843039 , 16843040 , 16843071 , 16843072 , 16843551 , 16843552 , 16843553 , 16843554 , 16843555 , 16843556 , 16843557 , 16843558 , 16843559 , 16843560 , 16843701 , 16843702 , 16843770 , 16843840 , 2130968631 , 2130968634 , 2130968670 , 2130968671 , 2130968672 , 2130968743 , 2130968861 , 2130968862 , 2130968949 , 2130969053 , 2130969054 , 2130969055 , 2130969056 , 2130969057 , 2130969058 , 2130969059 , 2130969060 , 2130969061 , 2130969062 , 2130969063 , 2130969064 , 2130969065 , 2130969067 , 2130969068 , 2130969069 , 2130969070 , 2130969071 , 2130969093 , 2130969197 , 2130969198 , 2130969199 , 2130969200 , 2130969201 , 2130969202 , 2130969203 , 2130969204 , 2130969205 , 2130969206 , 2130969207 , 2130969208 , 2130969209 , 2130969210 , 2130969211 , 2130969212 , 2130969213 , 2130969214 , 2130969215 , 2130969216 , 2130969217 , 2130969218 , 2130969219 , 2130969220 , 2130969221 , 2130969222 , 2130969223 , 2130969224 , 2130969225 , 2130969226 , 2130969227 , 2130969228 , 2130969229 , 2130969230 , 2130969231 , 2130969232 , 2130969233 , 2130969234 , 2130969235 , 2130969236 , 2130969237 , 2130969238 , 2130969239 , 2130969240 , 2130969241 , 2130969242 , 2130969244 , 2130969245 , 2130969246 , 2130969247 , 2130969248 , 2130969249 , 2130969250 , 2130969251 , 2130969252 , 2130969255 , 2130969260 , 2130969403 , 2130969404 , 2130969450 , 2130969458 , 2130969464 , 2130969489 , 2130969490 , 2130969491 , 2130969801 , 2130969803 , 2130969805 , 2130969825 };

    public static final int INDEX_39 = 8;

    /**
     * This array includes 2130969256 between 2130969255 and 2130969260, while GROUP_38 goes
     * straight from 255 to 260. A search for 2130969256 therefore succeeds here and fails in
     * GROUP_38.
     */
    public static final int[] GROUP_39 = {
            16842948 , 16842965 , 16842966 , 16842967 , 16842968 , 16842969 , 16842972 , 16842996 , 16842997 , 16842998 , 16842999 , 16843000 , 16843001 , 16843002 , 16843039 , 16843040 , 16843071 , 16843072 , 16843699 , 16843700 , 16843701 , 16843702 , 16843840 , 16844091 , 16844092 , 2130968670 , 2130968671 , 2130968672 , 2130968743 , 2130968782 , 2130968783 , 2130968784 , 2130968785 , 2130968786 , 2130968858 , 2130968861 , 2130968862 , 2130969053 , 2130969054 , 2130969055 , 2130969056 , 2130969057 , 2130969058 , 2130969059 , 2130969060 , 2130969061 , 2130969062 , 2130969063 , 2130969064 , 2130969065 , 2130969067 , 2130969068 , 2130969069 , 2130969070 , 2130969071 , 2130969093 , 2130969189 , 2130969197 , 2130969198 , 2130969199 , 2130969200 , 2130969201 , 2130969202 , 2130969203 , 2130969204 , 2130969205 , 2130969206 , 2130969207 , 2130969208 , 2130969209 , 2130969210 , 2130969211 , 2130969212 , 2130969213 , 2130969214 , 2130969215 , 2130969216 , 2130969217 , 2130969218 , 2130969219 , 2130969220 , 2130969221 , 2130969222 , 2130969223 , 2130969224 , 2130969225 , 2130969226 , 2130969227 , 2130969228 , 2130969229 , 2130969230 , 2130969231 , 2130969232 , 2130969233 , 2130969234 , 2130969235 , 2130969236 , 2130969237 , 2130969238 , 2130969239 , 2130969240 , 2130969241 , 2130969242 , 2130969244 , 2130969245 , 2130969246 , 2130969247 , 2130969248 , 2130969249 , 2130969250 , 2130969251 , 2130969252 , 2130969255 , 2130969256 , 2130969260 };

    public static final int INDEX_40 = 62;

    public static final int[] GROUP_40 = {
            2130968864 , 2130969463 };

    public static final int INDEX_41 = 9;

    /**
     * Here 2130969214 is followed directly by 2130969216, and 2130969237 by 2130969239. Code that
     * expects the same positions as in GROUP_38 finds different values from those points on.
     */
    public static final int[] GROUP_41 = {
            16842948 , 16842960 , 16842972 , 16842996 , 16842997 , 16842999 , 16843000 , 16843001 , 16843002 , 16843039 , 16843040 , 16843071 , 16843072 , 16843189 , 16843190 , 16843551 , 16843552 , 16843553 , 16843554 , 16843555 , 16843556 , 16843557 , 16843558 , 16843559 , 16843560 , 16843701 , 16843702 , 16843770 , 16843840 , 2130968631 , 2130968634 , 2130968670 , 2130968671 , 2130968672 , 2130968743 , 2130968857 , 2130968861 , 2130968862 , 2130968927 , 2130968949 , 2130969053 , 2130969054 , 2130969055 , 2130969056 , 2130969057 , 2130969058 , 2130969059 , 2130969060 , 2130969061 , 2130969062 , 2130969063 , 2130969064 , 2130969065 , 2130969067 , 2130969068 , 2130969069 , 2130969070 , 2130969071 , 2130969093 , 2130969197 , 2130969198 , 2130969199 , 2130969200 , 2130969201 , 2130969202 , 2130969203 , 2130969204 , 2130969205 , 2130969206 , 2130969207 , 2130969208 , 2130969209 , 2130969210 , 2130969211 , 2130969212 , 2130969213 , 2130969214 , 2130969216 , 2130969217 , 2130969218 , 2130969219 , 2130969220 , 2130969221 , 2130969222 , 2130969223 , 2130969224 , 2130969225 , 2130969226 , 2130969227 , 2130969228 , 2130969229 , 2130969230 , 2130969231 , 2130969232 , 2130969233 , 2130969234 , 2130969235 , 2130969236 , 2130969237 , 2130969239 , 2130969240 , 2130969241 , 2130969242 , 2130969244 , 2130969245 , 2130969246 , 2130969247 , 2130969248 , 2130969249 , 2130969250 , 2130969251 , 2130969252 , 2130969255 , 2130969260 , 2130969403 , 2130969404 , 2130969450 , 2130969458 , 2130969464 , 2130969491 , 2130969803 , 2130969805 };

    public static final int INDEX_42 = 15;

    public static final int[] GROUP_42 = {
            2130969181 , 2130969607 };

    public static final int INDEX_43 = 16;

    /**
     * Its first entry, 16842931, is the whole of GROUP_2. The remaining six are upper-band values
     * in ascending order.
     */
    public static final int[] GROUP_43 = {
            16842931 , 2130969192 , 2130969193 , 2130969194 , 2130969243 , 2130969253 , 2130969254 };

    public static final int INDEX_44 = 1;

    public static final int[] GROUP_44 = {
            2130968641 , 2130968904 , 2130968905 , 2130968906 , 2130968907 , 2130968908 , 2130968909 , 2130968911 , 2130968912 , 2130968913 , 2130969350 };

    public static final int INDEX_45 = 1;

    public static final int[] GROUP_45 = {
            2130968639 , 2130968640 , 2130968669 , 2130968813 , 2130968954 , 2130969090 , 2130969575 , 2130969738 };

    public static final int INDEX_46 = 9;

    /**
     * The single value 2130968971 also appears in GROUP_1, GROUP_11, GROUP_22, GROUP_47, GROUP_49,
     * GROUP_74, GROUP_99, GROUP_101, GROUP_113 and GROUP_120, each in its own array.
     */
    public static final int[] GROUP_46 = {
            2130968971 };

    public static final int INDEX_47 = 63;

    public static final int[] GROUP_47 = {
            2130968804 , 2130968971 , 2130969013 , 2130969014 , 2130969103 , 2130969553 , 2130969558 };

    public static final int INDEX_48 = 10;

    /**
     * Two consecutive values. GROUP_50 holds only the first of them, so GROUP_50 is a prefix of
     * GROUP_48. Arrays.equals still returns false for the pair because their lengths are 1 and 2.
     */
    public static final int[] GROUP_48 = {
            2130968673 , 2130968674 };

    public static final int INDEX_49 = 16;

    public static final int[] GROUP_49 = {
            16842766 , 2130968660 , 2130968661 , 2130968688 , 2130968971 , 2130968989 , 2130969028 , 2130969029 , 2130969103 , 2130969115 , 2130969342 , 2130969484 , 2130969511 , 2130969535 , 2130969543 , 2130969553 , 2130969813 };

    public static final int INDEX_50 = 19;

    public static final int[] GROUP_50 = {
            2130968673 };

    public static final int INDEX_51 = 2;

    public static final int[] GROUP_51 = {
            2130969170 , 2130969266 };

    public static final int INDEX_52 = 2;

    /**
     * Seven consecutive values, so GROUP_52[i] equals 2130969074 + i for i from 0 to 6. Code
     * relying on that arithmetic would break if any entry were inserted, removed or changed.
     */
    public static final int[] GROUP_52 = {
            2130969074 , 2130969075 , 2130969076 , 2130969077 , 2130969078 , 2130969079 , 2130969080 };

    public static final int INDEX_53 = 10;

    public static final int[] GROUP_53 = {
            16844082 , 16844083 , 16844095 , 16844143 , 16844144 , 2130969072 , 2130969081 , 2130969082 , 2130969083 , 2130969810 };

    public static final int INDEX_54 = 64;

    public static final int[] GROUP_54 = {
            16843017 , 16843264 , 2130969086 };

    public static final int INDEX_55 = 11;

    /**
     * Three entries. GROUP_56 keeps the first and last of them, 16842755 and 16842961, and drops
     * 16842960, so position 1 holds different values in the two arrays.
     */
    public static final int[] GROUP_55 = {
            16842755 , 16842960 , 16842961 };

    public static final int INDEX_56 = 17;

    public static final int[] GROUP_56 = {
            16842755 , 16842961 };

    public static final int INDEX_57 = 0;

    /**
     * Twelve entries. The last four, 16844048 to 16844051, are consecutive, and the lowest value,
     * 16843165, is at position 0 because the array ascends.
     */
    public static final int[] GROUP_57 = {
            16843165 , 16843166 , 16843169 , 16843170 , 16843171 , 16843172 , 16843265 , 16843275 , 16844048 , 16844049 , 16844050 , 16844051 };

    public static final int INDEX_58 = 20;

    public static final int[] GROUP_58 = {
            16843173 , 16844052 };

    public static final int INDEX_59 = 3;

    public static final int[] GROUP_59 = {
            2130968629 , 2130968685 , 2130968707 , 2130968880 , 2130968901 , 2130969129 , 2130969130 , 2130969131 , 2130969132 , 2130969433 , 2130969513 , 2130969514 , 2130969515 , 2130969827 };

    public static final int INDEX_60 = 11;

    public static final int[] GROUP_60 = {
            2130969288 , 2130969289 , 2130969290 , 2130969435 , 2130969437 , 2130969438 , 2130969441 };

    public static final int INDEX_61 = 65;

    /**
     * Nineteen entries. The first ten, 16843551 to 16843560, are consecutive, and 16843770 and
     * 16843840 follow, before the jump to the upper band.
     */
    public static final int[] GROUP_61 = {
            16843551 , 16843552 , 16843553 , 16843554 , 16843555 , 16843556 , 16843557 , 16843558 , 16843559 , 16843560 , 16843770 , 16843840 , 2130968903 , 2130969088 , 2130969403 , 2130969405 , 2130969801 , 2130969803 , 2130969805 };

    public static final int INDEX_62 = 18;

    /**
     * Twenty-one entries. The first sixteen match GROUP_64 exactly. Only the last five differ:
     * here they are 2130969829 to 2130969833, while GROUP_64 has 2130969828 to 2130969832.
     * Position 16 therefore holds 2130969829 here and 2130969828 there.
     */
    public static final int[] GROUP_62 = {
            16843551 , 16843554 , 16843555 , 16843556 , 16843557 , 16843558 , 16843559 , 16843560 , 16843770 , 16843840 , 2130968903 , 2130969088 , 2130969403 , 2130969405 , 2130969803 , 2130969805 , 2130969829 , 2130969830 , 2130969831 , 2130969832 , 2130969833 };

    public static final int INDEX_63 = 21;

    public static final int[] GROUP_63 = {
            2130968903 , 2130968949 , 2130969088 , 2130969179 , 2130969405 , 2130969450 , 2130969452 , 2130969453 , 2130969454 , 2130969455 , 2130969569 , 2130969803 };

    public static final int INDEX_64 = 0;

    public static final int[] GROUP_64 = {
            16843551 , 16843554 , 16843555 , 16843556 , 16843557 , 16843558 , 16843559 , 16843560 , 16843770 , 16843840 , 2130968903 , 2130969088 , 2130969403 , 2130969405 , 2130969803 , 2130969805 , 2130969828 , 2130969829 , 2130969830 , 2130969831 , 2130969832 };

    public static final int INDEX_65 = 4;

    public static final int[] GROUP_65 = {
            2130969088 , 2130969405 , 2130969406 , 2130969407 , 2130969422 , 2130969424 , 2130969425 , 2130969807 , 2130969808 , 2130969809 , 2130969822 , 2130969823 , 2130969824 };

    public static final int INDEX_66 = 12;

    /**
     * In its long run this array goes from 2130969230 straight to 2130969232. The missing
     * 2130969231 is instead found in GROUP_106.
     */
    public static final int[] GROUP_66 = {
            16842948 , 16842996 , 16842997 , 16842999 , 16843000 , 16843001 , 16843002 , 16843701 , 16843702 , 2130968670 , 2130968671 , 2130968672 , 2130968743 , 2130968861 , 2130968862 , 2130969093 , 2130969197 , 2130969198 , 2130969199 , 2130969200 , 2130969201 , 2130969202 , 2130969203 , 2130969204 , 2130969205 , 2130969206 , 2130969207 , 2130969208 , 2130969209 , 2130969210 , 2130969211 , 2130969212 , 2130969213 , 2130969214 , 2130969215 , 2130969216 , 2130969217 , 2130969218 , 2130969219 , 2130969220 , 2130969221 , 2130969222 , 2130969223 , 2130969224 , 2130969225 , 2130969226 , 2130969227 , 2130969228 , 2130969229 , 2130969230 , 2130969232 , 2130969233 , 2130969234 , 2130969235 , 2130969236 , 2130969237 , 2130969238 , 2130969239 , 2130969240 , 2130969241 , 2130969242 , 2130969244 , 2130969245 , 2130969246 , 2130969247 , 2130969248 , 2130969249 , 2130969250 , 2130969251 , 2130969252 , 2130969255 , 2130969260 , 2130969341 , 2130969345 , 2130969352 , 2130969356 };

    public static final int INDEX_67 = 66;

    public static final int[] GROUP_67 = {
            16842927 , 16842948 , 16843046 , 16843047 , 16843048 , 2130968938 , 2130968943 , 2130969346 , 2130969552 };

    public static final int INDEX_68 = 19;

    public static final int[] GROUP_68 = {
            16842931 , 16842996 , 16842997 , 16843137 };

    public static final int INDEX_69 = 1;

    public static final int[] GROUP_69 = {
            2130969133 , 2130969137 };

    public static final int INDEX_70 = 5;

    public static final int[] GROUP_70 = {
            16843436 , 16843437 };

    public static final int INDEX_71 = 13;

    public static final int[] GROUP_71 = {
            2130968653 , 2130968654 , 2130968655 , 2130968656 };

    public static final int INDEX_72 = 67;

    /**
     * Six consecutive values from 2130969291 to 2130969296, so GROUP_72[i] equals 2130969291 + i
     * while the array stays unedited. GROUP_92 has the same shape, starting at 2130969357.
     */
    public static final int[] GROUP_72 = {
            2130969291 , 2130969292 , 2130969293 , 2130969294 , 2130969295 , 2130969296 };

    public static final int INDEX_73 = 20;

    public static final int[] GROUP_73 = {
            16843296 , 16843916 , 2130969561 , 2130969562 , 2130969563 , 2130969564 };

    public static final int INDEX_74 = 0;

    public static final int[] GROUP_74 = {
            16842964 , 16843191 , 16843192 , 16843193 , 16843194 , 16843237 , 2130968660 , 2130968661 , 2130968889 , 2130968971 , 2130969116 , 2130969118 , 2130969119 , 2130969120 , 2130969123 , 2130969124 , 2130969511 , 2130969535 , 2130969543 , 2130969610 , 2130969611 , 2130969776 };

    public static final int INDEX_75 = 2;

    public static final int[] GROUP_75 = {
            16842766 , 2130968749 , 2130969532 , 2130969568 };

    public static final int INDEX_76 = 0;

    public static final int[] GROUP_76 = {
            16843277 , 2130968914 , 2130968915 , 2130968916 , 2130968917 , 2130969419 , 2130969496 , 2130969845 , 2130969846 , 2130969847 };

    public static final int INDEX_77 = 6;

    public static final int[] GROUP_77 = {
            16843191 , 16843192 , 16843193 , 16843194 , 2130969151 , 2130969163 , 2130969164 , 2130969171 , 2130969172 , 2130969176 };

    public static final int INDEX_78 = 14;

    public static final int[] GROUP_78 = {
            16843237 , 2130968727 , 2130968751 , 2130968753 , 2130968754 , 2130968755 , 2130968756 , 2130969511 , 2130969535 , 2130969543 , 2130969601 , 2130969610 , 2130969611 };

    public static final int INDEX_79 = 68;

    /**
     * Eleven entries, including every value of GROUP_82 and the single value of GROUP_127. It also
     * shares its first two values with GROUP_37, so an edit to 2130968713 would need repeating in
     * both.
     */
    public static final int[] GROUP_79 = {
            16843015 , 2130968713 , 2130968715 , 2130968717 , 2130968718 , 2130968722 , 2130968742 , 2130968758 , 2130968992 , 2130968999 , 2130969815 };

    public static final int INDEX_80 = 0;

    public static final int[] GROUP_80 = {
            2130969602 , 2130969603 };

    public static final int INDEX_81 = 21;

    public static final int[] GROUP_81 = {
            2130968939 , 2130968941 , 2130968942 , 2130968944 , 2130969187 };

    public static final int INDEX_82 = 1;

    public static final int[] GROUP_82 = {
            2130968722 , 2130969815 };

    public static final int INDEX_83 = 7;

    /**
     * Both values sit side by side in GROUP_24, GROUP_29, GROUP_49, GROUP_74, GROUP_78, GROUP_101,
     * GROUP_116, GROUP_117, GROUP_120 and GROUP_132. That pair is spread across eleven independent
     * arrays.
     */
    public static final int[] GROUP_83 = {
            2130969535 , 2130969543 };

    public static final int INDEX_84 = 15;

    public static final int[] GROUP_84 = {
            2130969741 , 2130969742 , 2130969743 , 2130969794 , 2130969795 , 2130969796 };

    public static final int INDEX_85 = 69;

    /**
     * GROUP_85 and GROUP_86 differ only at position 0, with 16843958 here and 16842804 there. Both
     * end with 16844159 and 2130969265.
     */
    public static final int[] GROUP_85 = {
            16843958 , 16844159 , 2130969265 };

    public static final int INDEX_86 = 1;

    public static final int[] GROUP_86 = {
            16842804 , 16844159 , 2130969265 };

    public static final int INDEX_87 = 22;

    public static final int[] GROUP_87 = {
            2130968792 , 2130969180 };

    public static final int INDEX_88 = 0;

    /**
     * Five ascending entries. A binary search for 2130969412 returns 2, and the same value also
     * sits in GROUP_22 and GROUP_113.
     */
    public static final int[] GROUP_88 = {
            2130969284 , 2130969286 , 2130969412 , 2130969619 , 2130969762 };

    public static final int INDEX_89 = 2;

    public static final int[] GROUP_89 = {
            16842766 , 16842960 , 16843156 , 16843230 , 16843231 , 16843232 };

    public static final int INDEX_90 = 8;

    /**
     * Twenty-three entries. Five of GROUP_89's six values appear here, but 16843232 does not, so
     * GROUP_89 is not a subset of this array.
     */
    public static final int[] GROUP_90 = {
            16842754 , 16842766 , 16842960 , 16843014 , 16843156 , 16843230 , 16843231 , 16843233 , 16843234 , 16843235 , 16843236 , 16843237 , 16843375 , 2130968591 , 2130968611 , 2130968613 , 2130968628 , 2130968865 , 2130969123 , 2130969124 , 2130969421 , 2130969550 , 2130969784 };

    public static final int INDEX_91 = 16;

    public static final int[] GROUP_91 = {
            16842926 , 16843052 , 16843053 , 16843054 , 16843055 , 16843056 , 16843057 , 2130969483 , 2130969612 };

    public static final int INDEX_92 = 70;

    public static final int[] GROUP_92 = {
            2130969357 , 2130969358 , 2130969359 , 2130969360 , 2130969361 , 2130969362 };

    public static final int INDEX_93 = 2;

    public static final int[] GROUP_93 = {
            2130968631 , 2130968634 , 2130968949 , 2130969402 , 2130969404 , 2130969450 , 2130969489 , 2130969490 , 2130969491 , 2130969803 };

    public static final int INDEX_94 = 23;

    public static final int[] GROUP_94 = {
            2130969423 , 2130969426 };

    public static final int INDEX_95 = 1;

    public static final int[] GROUP_95 = {
            2130968637 , 2130968902 , 2130969189 , 2130969363 , 2130969403 , 2130969554 };

    public static final int INDEX_96 = 3;

    public static final int[] GROUP_96 = {
            2130968918 , 2130969190 };

    public static final int INDEX_97 = 0;

    public static final int[] GROUP_97 = {
            2130969669 , 2130969670 , 2130969671 };

    public static final int INDEX_98 = 9;

    public static final int[] GROUP_98 = {
            16843093 , 16843097 , 16843173 , 2130969287 , 2130969535 };

    public static final int INDEX_99 = 17;

    public static final int[] GROUP_99 = {
            2130968660 , 2130968971 , 2130969149 , 2130969150 , 2130969155 , 2130969156 , 2130969160 , 2130969161 , 2130969162 , 2130969174 , 2130969175 , 2130969176 , 2130969185 , 2130969347 };

    /**
     * At 71, INDEX_100 holds the largest value among all INDEX constants. None of the INDEX
     * constants is negative, and the smallest value, 0, is shared by many of them.
     */
    public static final int INDEX_100 = 71;

    public static final int[] GROUP_100 = {
            2130969096 , 2130969158 , 2130969349 , 2130969435 , 2130969441 };

    public static final int INDEX_101 = 24;

    /**
     * Thirty-five ascending entries, mixing four lower-band values at the start with upper-band
     * ones. A binary search for 16842973 returns 2.
     */
    public static final int[] GROUP_101 = {
            16842931 , 16842964 , 16842973 , 16843039 , 2130968691 , 2130968941 , 2130968942 , 2130968960 , 2130968971 , 2130969096 , 2130969150 , 2130969152 , 2130969154 , 2130969155 , 2130969156 , 2130969157 , 2130969162 , 2130969163 , 2130969164 , 2130969165 , 2130969166 , 2130969167 , 2130969168 , 2130969169 , 2130969173 , 2130969176 , 2130969177 , 2130969347 , 2130969535 , 2130969543 , 2130969613 , 2130969614 , 2130969615 , 2130969616 , 2130969785 };

    public static final int INDEX_102 = 2;

    public static final int[] GROUP_102 = {
            2130968789 , 2130969668 };

    public static final int INDEX_103 = 1;

    /**
     * Nineteen entries. Positions 11 to 15 hold the consecutive values 2130969583 to 2130969587.
     */
    public static final int[] GROUP_103 = {
            2130968642 , 2130968946 , 2130968947 , 2130968948 , 2130969264 , 2130969337 , 2130969344 , 2130969408 , 2130969417 , 2130969428 , 2130969512 , 2130969583 , 2130969584 , 2130969585 , 2130969586 , 2130969587 , 2130969786 , 2130969787 , 2130969788 };

    public static final int INDEX_104 = 0;

    public static final int[] GROUP_104 = {
            16843126 , 16843465 , 2130969432 };

    public static final int INDEX_105 = 10;

    public static final int[] GROUP_105 = {
            2130969598 };

    public static final int INDEX_106 = 18;

    /**
     * Five entries, including 2130969231, which GROUP_66 skips. Its first value, 16842972, also
     * occurs in GROUP_38, GROUP_39 and GROUP_41.
     */
    public static final int[] GROUP_106 = {
            16842972 , 16843551 , 2130969231 , 2130969403 , 2130969825 };

    public static final int INDEX_107 = 0;

    public static final int[] GROUP_107 = {
            2130969319 };

    public static final int INDEX_108 = 25;

    public static final int[] GROUP_108 = {
            2130969354 , 2130969817 };

    public static final int INDEX_109 = 1;

    public static final int[] GROUP_109 = {
            2130969434 , 2130969440 };

    public static final int INDEX_110 = 2;

    public static final int[] GROUP_110 = {
            16842948 , 16842987 , 16842993 , 2130969030 , 2130969031 , 2130969032 , 2130969033 , 2130969034 , 2130969191 , 2130969510 , 2130969574 , 2130969589 };

    public static final int INDEX_111 = 1;

    public static final int[] GROUP_111 = {
            2130969142 };

    public static final int INDEX_112 = 11;

    public static final int[] GROUP_112 = {
            2130968680 };

    public static final int INDEX_113 = 19;

    public static final int[] GROUP_113 = {
            16842804 , 16843087 , 16843088 , 2130968919 , 2130968921 , 2130968971 , 2130969085 , 2130969104 , 2130969412 , 2130969610 , 2130969611 , 2130969760 };

    public static final int INDEX_114 = 0;

    public static final int[] GROUP_114 = {
            16842804 , 16842970 , 16843039 , 16843087 , 16843088 , 16843296 , 16843364 , 2130968632 , 2130968633 , 2130968644 , 2130968794 , 2130968855 , 2130968920 , 2130969092 , 2130969096 , 2130969104 , 2130969125 , 2130969188 , 2130969492 , 2130969493 , 2130969520 , 2130969521 , 2130969522 , 2130969617 , 2130969626 , 2130969814 , 2130969826 };

    public static final int INDEX_115 = 1;

    public static final int[] GROUP_115 = {
            2130968884 , 2130968885 , 2130968886 , 2130968887 , 2130968888 , 2130968890 , 2130968891 , 2130968892 , 2130968893 , 2130968894 };

    public static final int INDEX_116 = 26;

    /**
     * It opens with all seven consecutive values from 2130968872 to 2130968878. GROUP_27 has only
     * five of them, so the two arrays cannot be indexed the same way.
     */
    public static final int[] GROUP_116 = {
            2130968872 , 2130968873 , 2130968874 , 2130968875 , 2130968876 , 2130968877 , 2130968878 , 2130969535 , 2130969543 , 2130969610 , 2130969611 };

    public static final int INDEX_117 = 2;

    public static final int[] GROUP_117 = {
            16843039 , 16843040 , 16843840 , 2130968660 , 2130968675 , 2130968883 , 2130969535 , 2130969543 };

    public static final int INDEX_118 = 3;

    public static final int[] GROUP_118 = {
            16842766 , 16842788 , 16843078 , 16843486 , 16843487 , 2130969094 , 2130969095 , 2130969183 , 2130969184 , 2130969355 , 2130969739 , 2130969740 , 2130969744 , 2130969745 , 2130969746 , 2130969751 , 2130969752 , 2130969753 , 2130969757 , 2130969790 , 2130969791 , 2130969792 , 2130969797 };

    public static final int INDEX_119 = 2;

    public static final int[] GROUP_119 = {
            2130969571 , 2130969572 , 2130969573 };

    public static final int INDEX_120 = 12;

    public static final int[] GROUP_120 = {
            16843039 , 2130968612 , 2130968635 , 2130968657 , 2130968660 , 2130968661 , 2130968971 , 2130969338 , 2130969535 , 2130969543 };

    public static final int INDEX_121 = 20;

    public static final int[] GROUP_121 = {
            16842930 , 16843126 , 16843131 , 16843362 , 2130969467 };

    public static final int INDEX_122 = 1;

    public static final int[] GROUP_122 = {
            16842960 , 2130968863 };

    public static final int INDEX_123 = 2;

    public static final int[] GROUP_123 = {
            16843036 , 16843156 , 16843157 , 16843158 , 16843532 , 16843533 };

    public static final int INDEX_124 = 27;

    public static final int[] GROUP_124 = {
            16843161 };

    public static final int INDEX_125 = 3;

    public static final int[] GROUP_125 = {
            2130968922 };

    public static final int INDEX_126 = 4;

    public static final int[] GROUP_126 = {
            16843044 , 16843045 , 16843074 , 2130969556 , 2130969582 , 2130969631 , 2130969632 , 2130969636 , 2130969747 , 2130969748 , 2130969749 , 2130969789 , 2130969799 , 2130969800 };

    public static final int INDEX_127 = 3;

    public static final int[] GROUP_127 = {
            2130969815 };

    public static final int INDEX_128 = 13;

    public static final int[] GROUP_128 = {
            16842754 , 16842994 , 16843087 };

    public static final int INDEX_129 = 21;

    /**
     * Twenty-seven entries, running from 2130969639 to 2130969667 but skipping 2130969661 and
     * 2130969664. Because of those gaps, GROUP_129[i] equals 2130969639 + i only for i from 0 to
     * 21.
     */
    public static final int[] GROUP_129 = {
            2130969639 , 2130969640 , 2130969641 , 2130969642 , 2130969643 , 2130969644 , 2130969645 , 2130969646 , 2130969647 , 2130969648 , 2130969649 , 2130969650 , 2130969651 , 2130969652 , 2130969653 , 2130969654 , 2130969655 , 2130969656 , 2130969657 , 2130969658 , 2130969659 , 2130969660 , 2130969662 , 2130969663 , 2130969665 , 2130969666 , 2130969667 };

    public static final int INDEX_130 = 2;

    public static final int[] GROUP_130 = {
            16842901 , 16842902 , 16842903 , 16842904 , 16842906 , 16842907 , 16843105 , 16843106 , 16843107 , 16843108 , 16843692 , 16844165 , 2130969073 , 2130969082 , 2130969672 , 2130969727 };

    public static final int INDEX_131 = 3;

    public static final int[] GROUP_131 = {
            2130969722 };

    public static final int INDEX_132 = 28;

    /**
     * Seventy-two ascending entries, starting with seven lower-band values. It contains long
     * consecutive runs such as 2130968696 to 2130968706, which occupy positions 7 to 17.
     */
    public static final int[] GROUP_132 = {
            16842766 , 16842906 , 16843039 , 16843071 , 16843088 , 16843095 , 16843098 , 2130968696 , 2130968697 , 2130968698 , 2130968699 , 2130968700 , 2130968701 , 2130968702 , 2130968703 , 2130968704 , 2130968705 , 2130968706 , 2130968895 , 2130968896 , 2130968897 , 2130968898 , 2130968899 , 2130968900 , 2130968979 , 2130968980 , 2130968981 , 2130968982 , 2130968983 , 2130968984 , 2130968985 , 2130968986 , 2130968993 , 2130968994 , 2130968995 , 2130968996 , 2130968997 , 2130968998 , 2130969000 , 2130969001 , 2130969004 , 2130969098 , 2130969099 , 2130969100 , 2130969101 , 2130969107 , 2130969108 , 2130969109 , 2130969110 , 2130969445 , 2130969446 , 2130969447 , 2130969448 , 2130969449 , 2130969460 , 2130969461 , 2130969462 , 2130969480 , 2130969481 , 2130969482 , 2130969535 , 2130969543 , 2130969591 , 2130969592 , 2130969593 , 2130969594 , 2130969595 , 2130969596 , 2130969597 , 2130969623 , 2130969624 , 2130969625 };

    public static final int INDEX_133 = 4;

    public static final int[] GROUP_133 = {
            16842804 , 2130968987 , 2130968988 };

    public static final int INDEX_134 = 4;

    /**
     * Thirty entries. It contains the six consecutive values 2130968866 to 2130968871 that also
     * appear in GROUP_1, so each copy of that run must be edited separately.
     */
    public static final int[] GROUP_134 = {
            16842927 , 16843072 , 2130968714 , 2130968802 , 2130968803 , 2130968866 , 2130968867 , 2130968868 , 2130968869 , 2130968870 , 2130968871 , 2130969283 , 2130969285 , 2130969339 , 2130969347 , 2130969410 , 2130969411 , 2130969467 , 2130969618 , 2130969620 , 2130969621 , 2130969761 , 2130969765 , 2130969766 , 2130969767 , 2130969768 , 2130969769 , 2130969770 , 2130969772 , 2130969773 };

    public static final int INDEX_135 = 14;

    public static final int[] GROUP_135 = {
            16842804 , 16842904 , 16842965 , 16842998 , 16843071 , 16843072 , 16843087 , 2130968660 };

    public static final int INDEX_136 = 22;

    public static final int[] GROUP_136 = {
            16843552 , 16843553 , 16843554 , 16843555 , 16843556 , 16843557 , 16843558 , 16843559 , 16843560 , 16843770 , 16843840 , 2130969801 };

    public static final int INDEX_137 = 4;

    public static final int[] GROUP_137 = {
            16842960 , 2130968650 , 2130968859 , 2130968860 , 2130968965 , 2130969190 , 2130969400 , 2130969450 , 2130969590 , 2130969802 , 2130969804 };

    public static final int INDEX_138 = 29;

    /**
     * Its first value, 2130968863, is also the second value of GROUP_122. The remaining four,
     * 2130969505 to 2130969508, are consecutive.
     */
    public static final int[] GROUP_138 = {
            2130968863 , 2130969505 , 2130969506 , 2130969507 , 2130969508 };

    public static final int INDEX_139 = 6;

    public static final int[] GROUP_139 = {
            16842752 , 16842970 , 2130969436 , 2130969439 , 2130969737 };

    public static final int INDEX_140 = 5;

    public static final int[] GROUP_140 = {
            16842964 , 2130968660 , 2130968661 };

    public static final int INDEX_141 = 15;

    /**
     * A one-element array whose value, 16842948, also begins GROUP_38, GROUP_39, GROUP_66 and
     * GROUP_110, among other places.
     */
    public static final int[] GROUP_141 = {
            16842948 };

    public static final int INDEX_142 = 23;

    /**
     * GROUP_142 is the last array in the class. From here on only INDEX constants follow, with no
     * GROUP declared after any of them.
     */
    public static final int[] GROUP_142 = {
            16842960 , 16842994 , 16842995 };

    /**
     * INDEX_143 through INDEX_328, 186 constants in all, have no GROUP array next to them. Their
     * values all lie between 0 and 54.
     */
    public static final int INDEX_143 = 5;

    public static final int INDEX_144 = 30;

    public static final int INDEX_145 = 7;

    public static final int INDEX_146 = 6;

    public static final int INDEX_147 = 16;

    public static final int INDEX_148 = 24;

    public static final int INDEX_149 = 6;

    public static final int INDEX_150 = 31;

    public static final int INDEX_151 = 8;

    public static final int INDEX_152 = 7;

    public static final int INDEX_153 = 17;

    public static final int INDEX_154 = 25;

    public static final int INDEX_155 = 7;

    public static final int INDEX_156 = 32;

    public static final int INDEX_157 = 9;

    public static final int INDEX_158 = 8;

    public static final int INDEX_159 = 18;

    public static final int INDEX_160 = 26;

    public static final int INDEX_161 = 8;

    public static final int INDEX_162 = 33;

    public static final int INDEX_163 = 9;

    public static final int INDEX_164 = 19;

    public static final int INDEX_165 = 27;

    public static final int INDEX_166 = 9;

    public static final int INDEX_167 = 34;

    /**
     * INDEX_168 is 0, as are INDEX_191, INDEX_216 and others. Their values cannot tell them apart,
     * so a reader holding only the number cannot recover which constant produced it.
     */
    public static final int INDEX_168 = 0;

    public static final int INDEX_169 = 20;

    public static final int INDEX_170 = 28;

    public static final int INDEX_171 = 10;

    public static final int INDEX_172 = 35;

    public static final int INDEX_173 = 1;

    public static final int INDEX_174 = 21;

    public static final int INDEX_175 = 29;

    public static final int INDEX_176 = 11;

    public static final int INDEX_177 = 36;

    public static final int INDEX_178 = 2;

    public static final int INDEX_179 = 2;

    public static final int INDEX_180 = 22;

    public static final int INDEX_181 = 30;

    public static final int INDEX_182 = 12;

    public static final int INDEX_183 = 37;

    public static final int INDEX_184 = 3;

    public static final int INDEX_185 = 3;

    public static final int INDEX_186 = 23;

    public static final int INDEX_187 = 31;

    public static final int INDEX_188 = 13;

    /**
     * Values in this tail do not climb steadily from one name to the next. INDEX_189 is 39, while
     * the next-numbered INDEX_190 is 4, so the suffix gives no hint of the value.
     */
    public static final int INDEX_189 = 39;

    public static final int INDEX_190 = 4;

    public static final int INDEX_191 = 0;

    public static final int INDEX_192 = 4;

    public static final int INDEX_193 = 24;

    public static final int INDEX_194 = 32;

    public static final int INDEX_195 = 14;

    public static final int INDEX_196 = 40;

    public static final int INDEX_197 = 5;

    public static final int INDEX_198 = 1;

    public static final int INDEX_199 = 5;

    public static final int INDEX_200 = 25;

    public static final int INDEX_201 = 33;

    public static final int INDEX_202 = 15;

    public static final int INDEX_203 = 41;

    public static final int INDEX_204 = 6;

    public static final int INDEX_205 = 2;

    public static final int INDEX_206 = 6;

    public static final int INDEX_207 = 26;

    public static final int INDEX_208 = 34;

    public static final int INDEX_209 = 16;

    public static final int INDEX_210 = 7;

    public static final int INDEX_211 = 3;

    public static final int INDEX_212 = 35;

    public static final int INDEX_213 = 17;

    public static final int INDEX_214 = 8;

    public static final int INDEX_215 = 4;

    public static final int INDEX_216 = 0;

    public static final int INDEX_217 = 36;

    public static final int INDEX_218 = 18;

    public static final int INDEX_219 = 9;

    public static final int INDEX_220 = 1;

    public static final int INDEX_221 = 37;

    public static final int INDEX_222 = 19;

    /**
     * INDEX_223 to INDEX_226 are all 0. Putting more than one of them in the same switch fails to
     * compile with a duplicate case label.
     */
    public static final int INDEX_223 = 0;

    public static final int INDEX_224 = 0;

    public static final int INDEX_225 = 0;

    public static final int INDEX_226 = 0;

    public static final int INDEX_227 = 2;

    public static final int INDEX_228 = 38;

    public static final int INDEX_229 = 20;

    /**
     * INDEX_230 to INDEX_233 are all 1. Like the zeros above, at most one of them can appear as a
     * case label in any single switch.
     */
    public static final int INDEX_230 = 1;

    public static final int INDEX_231 = 1;

    public static final int INDEX_232 = 1;

    public static final int INDEX_233 = 1;

    public static final int INDEX_234 = 3;

    public static final int INDEX_235 = 39;

    public static final int INDEX_236 = 21;

    public static final int INDEX_237 = 2;

    public static final int INDEX_238 = 0;

    public static final int INDEX_239 = 2;

    public static final int INDEX_240 = 2;

    public static final int INDEX_241 = 4;

    public static final int INDEX_242 = 40;

    public static final int INDEX_243 = 23;

    public static final int INDEX_244 = 0;

    public static final int INDEX_245 = 3;

    public static final int INDEX_246 = 1;

    public static final int INDEX_247 = 3;

    public static final int INDEX_248 = 3;

    public static final int INDEX_249 = 5;

    public static final int INDEX_250 = 41;

    public static final int INDEX_251 = 0;

    public static final int INDEX_252 = 1;

    public static final int INDEX_253 = 4;

    public static final int INDEX_254 = 2;

    public static final int INDEX_255 = 4;

    public static final int INDEX_256 = 4;

    public static final int INDEX_257 = 6;

    public static final int INDEX_258 = 42;

    public static final int INDEX_259 = 1;

    public static final int INDEX_260 = 2;

    public static final int INDEX_261 = 5;

    public static final int INDEX_262 = 3;

    public static final int INDEX_263 = 5;

    public static final int INDEX_264 = 5;

    public static final int INDEX_265 = 7;

    public static final int INDEX_266 = 43;

    public static final int INDEX_267 = 2;

    public static final int INDEX_268 = 4;

    public static final int INDEX_269 = 6;

    public static final int INDEX_270 = 6;

    public static final int INDEX_271 = 8;

    public static final int INDEX_272 = 44;

    public static final int INDEX_273 = 0;

    public static final int INDEX_274 = 6;

    public static final int INDEX_275 = 7;

    public static final int INDEX_276 = 7;

    public static final int INDEX_277 = 9;

    public static final int INDEX_278 = 45;

    public static final int INDEX_279 = 1;

    public static final int INDEX_280 = 7;

    public static final int INDEX_281 = 8;

    public static final int INDEX_282 = 8;

    public static final int INDEX_283 = 10;

    public static final int INDEX_284 = 46;

    public static final int INDEX_285 = 0;

    public static final int INDEX_286 = 2;

    public static final int INDEX_287 = 8;

    public static final int INDEX_288 = 9;

    public static final int INDEX_289 = 9;

    /**
     * Inlined copies of INDEX_290, which is 12, stay 12 in any class compiled against this value.
     * Those copies change only when that class is recompiled after an edit here.
     */
    public static final int INDEX_290 = 12;

    public static final int INDEX_291 = 47;

    public static final int INDEX_292 = 1;

    public static final int INDEX_293 = 3;

    public static final int INDEX_294 = 9;

    public static final int INDEX_295 = 10;

    public static final int INDEX_296 = 14;

    public static final int INDEX_297 = 48;

    public static final int INDEX_298 = 3;

    public static final int INDEX_299 = 4;

    public static final int INDEX_300 = 10;

    public static final int INDEX_301 = 11;

    public static final int INDEX_302 = 49;

    public static final int INDEX_303 = 4;

    public static final int INDEX_304 = 5;

    public static final int INDEX_305 = 12;

    public static final int INDEX_306 = 0;

    public static final int INDEX_307 = 50;

    public static final int INDEX_308 = 5;

    public static final int INDEX_309 = 6;

    public static final int INDEX_310 = 13;

    public static final int INDEX_311 = 51;

    public static final int INDEX_312 = 0;

    public static final int INDEX_313 = 6;

    public static final int INDEX_314 = 7;

    public static final int INDEX_315 = 0;

    public static final int INDEX_316 = 52;

    public static final int INDEX_317 = 1;

    public static final int INDEX_318 = 7;

    public static final int INDEX_319 = 8;

    public static final int INDEX_320 = 0;

    public static final int INDEX_321 = 1;

    public static final int INDEX_322 = 53;

    public static final int INDEX_323 = 2;

    public static final int INDEX_324 = 8;

    public static final int INDEX_325 = 9;

    public static final int INDEX_326 = 1;

    public static final int INDEX_327 = 2;

    /**
     * INDEX_328, at 54, closes the sequence of names, which runs from INDEX_1 to INDEX_328 without
     * gaps.
     */
    public static final int INDEX_328 = 54;
}
