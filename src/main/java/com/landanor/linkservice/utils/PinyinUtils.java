/*
 * Converts Chinese text to lowercase, toneless pinyin with pinyin4j, either as initials only or as
 * full syllables. Where a character has several readings, the first one is used. Whitespace is
 * removed. getFirstSpell also strips non-word characters, while getPinyin copies non-Chinese
 * characters through unchanged.
 */
package com.landanor.linkservice.utils;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;

/**
 * 汉字转拼音工具
 */
public class PinyinUtils {
    /**
     * 汉字转换位汉语拼音首字母，英文字符不变
     *
     * @param chinese 汉字
     * @return 拼音
     */
    public static String getFirstSpell(String chinese) {
        StringBuffer pybf = new StringBuffer();
        // A null argument throws NullPointerException here, whereas getPinyin returns "" for null.
        char[] arr = chinese.replaceAll("\\s", "").trim().toCharArray();//去除所有空白符号;去除两端空格
        HanyuPinyinOutputFormat defaultFormat = new HanyuPinyinOutputFormat();
        defaultFormat.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        defaultFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        //以上是初始化拼音工具
        for (char curchar : arr) {
            // Characters above 128 are looked up. Any that have no pinyin reading add nothing, and
            // ASCII characters are appended as they are.
            if (curchar > 128) {
                try {
                    String[] temp = PinyinHelper.toHanyuPinyinStringArray(curchar, defaultFormat);
                    if (temp != null && temp.length > 0) {
                        pybf.append(temp[0].charAt(0));  //取第一个拼音的首字母（因为一个汉字的拼音可能有多种读音）
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                pybf.append(curchar);
            }
        }
        // \W removes everything except letters, digits and underscore, so ASCII punctuation is
        // dropped too: "北京 Hi!" becomes "bjHi".
        return pybf.toString().replaceAll("\\W", "").trim();   //将非拼音字符去除
    }

    /**
     * 汉字转换位汉语拼音，英文字符不变
     *
     * @param text 待转换的文本
     * @return 拼音
     */
    public static String getPinyin(String text) {
        HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
        format.setCaseType(HanyuPinyinCaseType.LOWERCASE);    //小写
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);  //不带音标
        // WITH_V writes ü as v, so 绿 becomes "lv".
        format.setVCharType(HanyuPinyinVCharType.WITH_V);
        if (text == null) {
            return "";
        }
        char[] nameChar = text.replaceAll("\\s", "").toCharArray();//去除所有空白符号
        String nameStr = "";
        try {
            //在匹配到的情况下获取，第一个多音字的拼音
            for (int i = 0, len = nameChar.length; i < len; i++) {
                // Only characters from U+4E00 to U+9FA5 are converted; everything else is copied
                // as it is.
                if (java.lang.Character.toString(nameChar[i]).matches("[\\u4E00-\\u9FA5]+")) {
                    String[] pinyin = PinyinHelper.toHanyuPinyinStringArray(nameChar[i], format);
                    // The catch sits outside the loop, so an exception stops conversion and
                    // returns the text built so far.
                    nameStr += pinyin[0];

                } else {
                    nameStr += java.lang.Character.toString(nameChar[i]);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return nameStr;
    }
}
