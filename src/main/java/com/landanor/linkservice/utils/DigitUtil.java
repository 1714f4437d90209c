package com.landanor.linkservice.utils;

import java.math.BigDecimal;

public class DigitUtil {
    /**
     * 默认将数据格式化为指定的保留小数位数，默认2位
     *
     * @param value 格式化对象
     * @return 格式化后的数值
     */
    public static String format(double value) {
        return format(value, 2);
    }
    /**
     * @param value       格式化对象
     * @param roundedSize 保留的小数位数
     * @return 格式化后的数值
     */
    public static String format(double value, int roundedSize) {
        // new BigDecimal(double) keeps the exact binary value, e.g. 2.675 is stored as
        // 2.67499999..., so format(2.675) gives "2.67", not "2.68".
        BigDecimal bigDecimal = new BigDecimal(value);
        BigDecimal result = bigDecimal.setScale(roundedSize,
                BigDecimal.ROUND_HALF_UP);
        // toPlainString avoids exponent notation, so 1e-7 with 2 places prints "0.00".
        return result.toPlainString();
    }

    /**
     * 默认将数据格式化为指定的保留小数位数，默认2位
     *
     * @param value 格式化对象
     * @return 格式化后的数值
     */
    public static String format(float value) {
        return format(value, 2);
    }
    /**
     * @param value       格式化对象
     * @param roundedSize 保留的小数位数
     * @return 格式化后的数值
     */
    public static String format(float value, int roundedSize) {
        // The float becomes a double first, e.g. 0.1f turns into 0.100000001490116..., so rounding
        // uses that value.
        BigDecimal bigDecimal = new BigDecimal(value);
        BigDecimal result = bigDecimal.setScale(roundedSize,
                BigDecimal.ROUND_HALF_UP);
        return result.toPlainString();
    }
}
