/*
 * Formats a double as text with at least two decimals, scaling large values into units of 10,000
 * (万) or 100,000,000 (亿). formatNumber picks the unit by range, rounds to two decimals with
 * roundValue, and pads with ensureTwoDecimals. Values up to 1,000,000 are only padded.
 */
package utils.number;

import android.util.Log;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class NumberUtils {

    public static final Double tenThousand = 10000.0;//万
    public static final Double oneMillion = 1000000.0;//百万
    public static final Double oneHundredMillion = 100000000.0;//亿

    public static String formatNumber(double tempValue) {
        String result = "";
        String.valueOf(tempValue);
        // In this range the remainder is the value mod 100. Below 50 the scaled value is
        // truncated; otherwise it is rounded half up. Example: 1,234,567 has remainder 67, so
        // 123.4567 becomes "123.46万".
        if(tempValue > oneMillion && tempValue < oneHundredMillion){
            //获取 余数
            double remainder = tempValue % (tenThousand / 100);
            //当金额超过百万时，进行转换
            tempValue = tempValue / tenThousand;
            Log.i("NumberUtils", "tempValue=" + tempValue + ", remainder=" + remainder);
            if (remainder < tenThousand / 200) { //四舍五入
                tempValue = roundValue(tempValue, 2, false);
            } else {
                tempValue = roundValue(tempValue, 2, true);
            }
            // 99,999,999 rounds from 9999.9999 to 10000.0, so it is shown as "1.00亿" instead.
            if (tempValue == tenThousand){
                tempValue = tempValue / tenThousand;
                result = ensureTwoDecimals(tempValue) + "亿";
            }else{
                result = ensureTwoDecimals(tempValue) + "万";
            }

        }else if(tempValue >= oneHundredMillion){
            //获取 余数
            double remainder = tempValue % (oneHundredMillion / 100);
            tempValue = tempValue / oneHundredMillion;

            Log.i("NumberUtils", "tempValue=" + tempValue + ", remainder=" + remainder);
            // Same rule one unit up: a remainder mod 1,000,000 below 500,000 truncates. Example:
            // 123,456,789 gives 1.23456789, which becomes "1.23亿".
            if (remainder < oneHundredMillion / 200) { //四舍五入
                tempValue = roundValue(tempValue, 2, false);
            } else {
                tempValue = roundValue(tempValue, 2, true);
            }

            result = ensureTwoDecimals(tempValue) + "亿";

        }else{

            result = ensureTwoDecimals(tempValue);
        }
        Log.i("NumberUtils", "result=" + result);
        return result;
    }


    /**
     * 对数字进行处理
     * @param d double数值
     * @param newScale 保留小数位数
     * @param roundUp 向上四舍五入
     */
    public static Double roundValue(double d, int newScale, boolean roundUp){
        BigDecimal bd = new BigDecimal(d);
        bd = bd.setScale(newScale, roundUp ? RoundingMode.HALF_UP : RoundingMode.DOWN);
        double a = bd.doubleValue(); // 返回 BigDecimal 对应的 double 值
        return a;
    }


    /**
     * 格式化数字，无小数点自动补两个零
     */
    public static String ensureTwoDecimals(double d) {
        String v = String.valueOf(d);
        // Only pads, so text with more than two decimals such as "1.2345" is returned unchanged.
        if(v.indexOf(".") < 0) {
            v += ".00";
        }else{
            String point = v.substring(v.indexOf(".") + 1);
            if(point.length() < 2) {
                v += "0";
            }
        }
        return v;
    }
}
