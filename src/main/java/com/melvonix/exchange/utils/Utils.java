/*
 * Static helpers used across the app: blank checks, time formatting relative to now, unit
 * conversion, number parsing, URL and address string parsing, and hashing and encoding for
 * device-derived credentials. Several time helpers treat values below 2000000000 as seconds and
 * multiply them by 1000, so callers may pass either seconds or milliseconds. Calendar-day logic
 * lives in isYeaterday(Date, Date), which timeToString, timeAmicable and isYeaterday(long) all
 * depend on. getAccount, calcSig and MD5 form a chain: a device identifier is Base64-encoded,
 * salted with a type tag and MD5-hashed to produce the username and password. The address helpers
 * parse comma-separated parts whose prefixes are region, city and street.
 */
package com.melvonix.exchange.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.util.Base64;
import android.util.DisplayMetrics;

import com.melvonix.exchange.lbs.MLocation;
import com.melvonix.exchange.pojos.MediaInfo;
import com.melvonix.exchange.pojos.UserInfo;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static utility methods.
 */
public class Utils {

	/**
	 * True for null or for a collection with no elements.
	 */
	public static boolean isEmpty(Collection<?> coll) {
		return (coll == null || coll.isEmpty());
	}

	public static boolean isEmpty(String[] strs) {
		return (strs == null || strs.length == 0);
	}

	/**
	 * Blank means null, only whitespace (the regex \s* also matches ""), or the literal
	 * four-character text "null", so "null" from serialized data counts as empty.
	 */
	public static boolean isEmpty(String s) {
		return (s == null || s.matches("\\s*") || s.equals("null"));
	}
	
	/**
	 * Reads the pixel width from the resources' current display metrics; the DisplayMetrics built
	 * on the next line is not used.
	 */
	public static int getWidthPixels(Context context) {
    	@SuppressWarnings("unused")
    	DisplayMetrics metric = new DisplayMetrics();
    	return context.getResources().getDisplayMetrics().widthPixels;
    }

	public static int getHeightPixels(Context context) {
    	@SuppressWarnings("unused")
    	DisplayMetrics metric = new DisplayMetrics();
    	return context.getResources().getDisplayMetrics().heightPixels;
    }
    
    @SuppressLint("SimpleDateFormat")
	public static String timeToString(long time, String type, boolean isSimplify) {
        // Values below 2000000000 are taken as seconds, e.g. 1500000000 becomes 1500000000000 ms;
        // millisecond values are already above this threshold.
        if(time < 2000000000L){
            time *= 1000;
        }
        Date mDate = new Date(time);
        String dstr;
        // With isSimplify set, a fixed label replaces the formatted date when isYeaterday reports
        // yesterday (0) or the same day (-1); otherwise the date is formatted with the pattern in
        // type.
        if(isSimplify){
            int isYeaterday = isYeaterday(mDate, null);
            if(isYeaterday == 0){
                return "昨天";
            }
            else if(isYeaterday == -1){
                return "今天";
            }
        }
        SimpleDateFormat sdf = new SimpleDateFormat(type);
        dstr = sdf.format(mDate);
        return dstr;
    }

    @SuppressLint("SimpleDateFormat")
	public static String timeAmicable(long time, String type) {
        if(time < 2000000000L){
            time *= 1000;
        }
        String s = "";
        // Buckets by elapsed time since now: under 60000 ms gives the within-a-minute label, and
        // under an hour gives whole minutes by integer division, e.g. 150000 ms gives 2. A future
        // time has a negative difference, so it lands in the first bucket.
        if(System.currentTimeMillis() - time < 1000 * 60) {
            s = "1分钟内";
        }
        else if(System.currentTimeMillis() - time < 1000 * 60 * 60) {
            s = ((System.currentTimeMillis()- time) / (1000 * 60)) + "分钟前";
        }
        else if(System.currentTimeMillis() - time < 1000 * 60 * 60 * 24) {
            s = ((System.currentTimeMillis()- time) / (1000 * 60 * 60)) + "小时前";
        }
        else {
            // Past 24 hours, only calendar yesterday gets the label plus HH:mm; any older date
            // uses the caller's pattern.
            Date mDate = new Date(time);
            int isYeaterday = isYeaterday(mDate, null);
            if(isYeaterday == 0){
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                String dstr = sdf.format(mDate);
                s = "昨天 " + dstr;
            }
            else {
                SimpleDateFormat sdf = new SimpleDateFormat(type);
                s = sdf.format(mDate);
            }
        }
        return s;
    }
    
    @SuppressLint("SimpleDateFormat")
	public static String timeQuantum(long time){
        try {
        	 if(time < 2000000000L){
                 time *= 1000;
             }
             Date mDate = new Date(time);
             SimpleDateFormat sdf = new SimpleDateFormat("HH");
             // Buckets the local hour: 0–5, 6–11, 12–13, 14–17 and 18–23 each get their own label.
             // An empty string is returned only if formatting or parsing throws.
             int h = Integer.parseInt(sdf.format(mDate));
             if (h >= 0 && h < 6) {
                 return "凌晨";
             } else if (h >= 6 && h < 12) {
                  return "早上";
             } else if (h >= 12 && h < 14) {
                  return "中午";
             } else if (h >= 14 && h < 18) {
                  return "下午";
             } else if (h >= 18 && h < 24) {
                  return "晚上";
             }
		} catch (Exception e) {
			e.getStackTrace();
		}
        return "";
    }
    
    /**
     *用来获取时间戳所在当天的零点
     *@param date 传入的时间戳
     *@return 传入的时间戳所在当天的零点
     */
    public static long getStartTime(long date){
        // Uses the default time zone; re-setting DAY_OF_YEAR to its own value leaves the date
        // unchanged, and clearing the hour, minute, second and millisecond fields gives local
        // midnight.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(date));
        int day =  calendar.get(Calendar.DAY_OF_YEAR);
        calendar.set(Calendar.DAY_OF_YEAR, day);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime().getTime();
    }
    
	/**
	 * 获取时间戳所在周几（周一是1，周日是7）
	 * @param date
	 * @return
	 */
    public static int getDayOfWeek(long date){
    	 Calendar cal = Calendar.getInstance();
    	 cal.setTime(new Date(date));
    	 // Calendar numbers Sunday as 1 and Monday as 2, so subtracting 1 gives Monday=1, and
    	 // Sunday's 0 is remapped to 7.
    	 int week = cal.get(Calendar.DAY_OF_WEEK) - 1;
    	 if(week <= 0){
    		 week = 7;
    	 }
         return week;
    }
    
    /**
     * Converts the seconds-or-milliseconds value to a Date and compares it with the current time.
     */
    public static int isYeaterday(long oldTime) {
        // time < 2000000000L说明time是以秒为单位的,要* 1000
        if(oldTime < 2000000000L){
            oldTime *= 1000;
        }
        return isYeaterday(new Date(oldTime), null);
    }

    /**
     * @param oldTime
     *            较小的时间
     * @param newTime
     *            较大的时间 (如果为null 默认当前时间 )
     * @return -1 ：同一天. 0：昨天 . 1 ：至少是前天.
     */
    @SuppressLint("SimpleDateFormat")
	public static int isYeaterday(Date oldTime, Date newTime) {
        if (newTime == null) {
            newTime = new Date();
        }
        // 将下面的 理解成  yyyy-MM-dd 00：00：00 更好理解点
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        // Formatting to yyyy-MM-dd and parsing back truncates newTime to local midnight, which is
        // the reference point for the comparisons below.
        String todayStr = format.format(newTime);
        Date today = null;
        try {
            today = format.parse(todayStr);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // If the midnight value could not be parsed, the result is 1, the "earlier than yesterday"
        // case.
        if (today == null) {
            return 1;
        }
        //昨天 86400000=24*60*60*1000 一天
        if ((today.getTime() - oldTime.getTime() > 0)
                && (today.getTime() - oldTime.getTime() <= 86400000)) {
            return 0;
        } else if ((today.getTime() - oldTime.getTime() <= 0
                && today.getTime() - oldTime.getTime() > -86400000)) {
            return -1;
        } else {
            return 1;
        }
    }
    
    public static int dipTopx(Context context, float dipValue){
        // Scales by screen density and adds 0.5 before truncating, so the result is rounded: 10 dp
        // at density 2.75 gives 27.5 + 0.5 = 28.
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dipValue * scale + 0.5f);  
    }
    
    public static float dipTopxFloat(Context context, float dipValue){
        final float scale = context.getResources().getDisplayMetrics().density;
        return dipValue * scale + 0.5f;  
    }
    
    @SuppressWarnings("deprecation")
    public static int getAndroidSDKVersion(){
        int version = 0;
        try {
            // Build.VERSION.SDK is a string; if it does not parse, the method returns 0.
            version = Integer.valueOf(Build.VERSION.SDK);
        } catch (NumberFormatException e) {
        }
        return version;
    }

    public static boolean IsNumeric(String value) {
        if(isEmpty(value)){
            return false;
        }
        // Accepts an optional sign followed by digits only: "+12" and "-3" match, while "1.5" and
        // " 7" do not.
        Pattern pattern = Pattern.compile("^[\\+\\-]?\\d+$");
        Matcher matcher = pattern.matcher(value);
        return matcher.find();
    }

    public static int ToInt(String value, int defalutValue) {
        // The regex does not bound the length, so "99999999999" passes IsNumeric but overflows
        // parseInt; the catch then keeps the default. ToLong handles overflow the same way.
        if (IsNumeric(value)) {
            try {
                defalutValue = Integer.parseInt(value);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return defalutValue;
    }

    public static long ToLong(String value, long defalutValue) {
        if (IsNumeric(value)) {
            try {
                defalutValue = Long.parseLong(value);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return defalutValue;
    }
    
    public static boolean isMessyCode(String str){
        // Returns true as soon as any of the four listed characters appears; str must be non-null.
        for ( int i = 0 ; i < str.length() ; i++ ) {
            char c = str.charAt(i);
            if ( c == '\u00e4' || c == '\u00e5' || c == '\u00e7' || c == '\u00ae')  {
                return true;
            }
        }
        return false;
    }
    
    /**取得完整文件名字 不包括后缀*/
    public static String getNameByUrl(String url) {
        if(Utils.isEmpty(url)) {
            return null;
        } else {
            if(Utils.IsNumeric(url)){
                return url;
            } else {
                int start = url.lastIndexOf("/");
                int end = url.lastIndexOf(".");
                if(start != -1 && end > start){
                    return url.substring(start + 1, end);
                } else {
                    // With no '/', or a last '.' that comes before it (e.g. "a.b/c"), the URL's
                    // hashCode is returned as a decimal string.
                    return String.valueOf(url.hashCode());
                }
            }
        }
    }
    
    public static String getThumbnailByUrl(String url) {
        String s = null;
        if(!isEmpty(url)){
            int end = url.lastIndexOf(".");
            // Inserts "_s" before the extension, e.g. ".../pic.jpg" becomes ".../pic_s.jpg". The
            // result is null for blank input, a dot at index 0, or a last dot that lies before the
            // last '/'.
            if(end > 0 && end > url.lastIndexOf("/")){
                s = url.substring(0, end) + "_s" + url.substring(end, url.length());
            }
        }
        return s;
    }
    
    public static String resolveJID(String jid){
        String s = null;
        if(!isEmpty(jid)){
            // Returns the part before the first '@', e.g. "u1@host/res" gives "u1", or null when
            // there is no '@'.
            int idx = jid.indexOf('@');
            if(idx > -1){
                s = jid.substring(0, idx);
            }
        }
        return s;
    }
    
    public static String getTitleText(Context context, UserInfo userInfo, MediaInfo imageInfo){
        // Priority: the user's nick, then the user's simplified address, then the media's
        // simplified address, and otherwise this fixed default.
        String titleText = "火星";
        if(userInfo != null) {
            if(!Utils.isEmpty(userInfo.nick)){
                if(userInfo.sex > 0){
                    titleText = userInfo.nick;
                } else {
                    titleText = userInfo.nick;
                }
                return titleText;
            } else if(!Utils.isEmpty(userInfo.address)) {
                String address = analyzeAddressSimple(userInfo.address);
                // An address that simplifies to blank does not return here; control falls through
                // to the imageInfo check.
                if(!Utils.isEmpty(address)){
                    if(userInfo.sex > 0){
                        // When sex is positive, a gender label is appended after " , ": sex 1 gets
                        // one label and any other positive value gets the other.
                        titleText = address + " , " + (userInfo.sex == 1 ? "女" : "男");
                    } else {
                        titleText = address;
                    }
                    return titleText;
                }
            }
        }
        if(imageInfo != null) {
            if(!Utils.isEmpty(imageInfo.address)) {
                String address = analyzeAddressSimple(imageInfo.address);
                if(!Utils.isEmpty(address)){
                    if(imageInfo.sex > 0){
                        titleText = address + " , " + (imageInfo.sex == 1 ? "女" : "男");
                    } else {
                        titleText = address;
                    }
                }
            }
        }
        return titleText;
    }
    
    public static String groupAddress(MLocation mLocation){
    	// Prefers City, then Region, then ""; mLocation itself must be non-null.
    	if(!Utils.isEmpty(mLocation.City)){
    		return mLocation.City;
    	}
    	if(!Utils.isEmpty(mLocation.Region)){
    		return mLocation.Region;
    	}
        return "";
    }
    
    /**
     * 提取地址 格式：region . city . street
     * **/
    public static String analyzeAddress(String address){
        String[] strs;
        String region;
        String city;
        String street;
        StringBuffer sb;
        if(!Utils.isEmpty(address)) {
            sb = new StringBuffer();
            // Splits on commas; each part whose text starts with a keyword has that keyword
            // removed, and the values are joined with " . " in input order.
            // "regionA,cityB,streetC" gives "A . B . C".
            strs = address.split(",");
            for (String str : strs) {
                if (str.startsWith("region")) {
                    region = str.replace("region", "");
                    if (!Utils.isEmpty(region)) {
                        sb.append(region);
                    }
                }
                if (str.startsWith("city")) {
                    city = str.replace("city", "");
                    if (!Utils.isEmpty(city)) {
                        sb.append(" . " + city);
                    }
                }
                if (str.startsWith("street")) {
                    street = str.replace("street", "");
                    if (!Utils.isEmpty(street)) {
                        sb.append(" . " + street);
                    }
                }
            }
            // Without a region the buffer starts with " . ", which is removed, so "cityB,streetC"
            // gives "B . C"; if no part matched a keyword, the original address is returned.
            if (sb.toString().startsWith(" . ")) {
                return sb.toString().substring(3);
            } else if (!Utils.isEmpty(sb.toString())) {
                return sb.toString();
            }
            return address;
        }
        return null;
    }

    public static String analyzeAddressSimple(String address) {
        String[] strs;
        String region;
        String city;
        String street;
        if(!Utils.isEmpty(address)){
            region = null;
            city = null;
            street = null;
            strs  = address.split(",");
            for(String str : strs){
                if(str.startsWith("region")){
                    region = str.replace("region", "");
                    // A keyword with a blank value is stored as "" rather than null, so it still
                    // counts as present below. "city,regionA" therefore returns "" instead of "A".
                    if(Utils.isEmpty(region)){
                        region = "";
                    }
                }
                if(str.startsWith("city")){
                    city = str.replace("city", "");
                    if(Utils.isEmpty(city)){
                        city = "";
                    }
                }
                if(str.startsWith("street")){
                    street = str.replace("street", "");
                    if(Utils.isEmpty(street)){
                        street = "";
                    }
                }
            }
            // Returns city before region before street, regardless of their order in the input;
            // with no keyword present, or blank input, the address is returned unchanged.
            if(city != null){
                return city;
            } else if(region != null){
                return region;
            } else if(street != null){
                return street;
            }
        }
        return address;
    }
    
    /**
     * 根据设备信息生成账号和密码
     * **/
    public static String[] getAccount(Context act) {
        String imei = PhoneUtil.getImei(act);
        String mac = PhoneUtil.getMac();
        String cpuinfo = PhoneUtil.getCpuinfo();
        String userName;
        String password;
        String type;
        // Uses the first non-blank of the three values read through PhoneUtil, in the order IMEI,
        // MAC, CPU info, tagging it "i", "m" or "c". Otherwise a time-and-random value tagged "r"
        // is used, which differs on every call.
        if(!isEmpty(imei)){
            userName = imei;
            type = "i";
        } else if(!isEmpty(mac)) {
            userName = mac;
            type = "m";
        } else if(!isEmpty(cpuinfo)) {
            userName = cpuinfo;
            type = "c";
        } else {
            userName = System.currentTimeMillis() + "userName" + Math.random() * 1000000;
            type = "r";
        }
        // Both credentials are derived from the same identifier with different salts; for the MAC
        // path the username is "am" followed by 32 hex characters.
        password = calcSig(userName, "p");
        userName = "a" + type + calcSig(userName, "a" + type);
        return new String[]{userName, password} ;
    }
    
    /*****************************
     * 获取APP签名的序列号
     ***********************************/
    @SuppressWarnings("deprecation")
    public static String getSingInfo(Context context) {
        // 包名
        String packageName = context.getPackageName();

        PackageInfo packageInfo;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(
                    packageName, PackageManager.GET_SIGNATURES);
            // Only the first signature is used; its DER bytes are parsed as X.509 and the serial
            // number is returned in hex, or "" if anything throws.
            Signature sign = packageInfo.signatures[0];
            return (parseSignature(sign.toByteArray()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String parseSignature(byte[] signature) {
        String ret = "";
        CertificateFactory certFactory;
        try {
            certFactory = CertificateFactory.getInstance("X.509");
            X509Certificate cert = (X509Certificate) certFactory
                    .generateCertificate(new ByteArrayInputStream(signature));
            return cert.getSerialNumber().toString(16);
        } catch (CertificateException e) {
            e.printStackTrace();
        }
        return ret;
    }
    
    public static String calcSig(String str, String type) {
        // The input is encoded with the platform default charset, Base64-encoded without line
        // breaks, then the type suffix is appended and the result is MD5-hashed.
        String base64Encoded = new String(Base64.encode(str.getBytes(), Base64.NO_WRAP));
        return MD5(base64Encoded + type);
    }
    
    public final static String MD5(String s) {
        char hexDigits[] = { '0', '1', '2', '3', '4', '5', '6',
            '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
        try {
            byte[] strTemp = s.getBytes();
            MessageDigest mdTemp = MessageDigest.getInstance("MD5");
            mdTemp.update(strTemp);
            byte[] md = mdTemp.digest();
            int j = md.length;
            char str[] = new char[j * 2];
            int k = 0;
            for (int i = 0; i < j; i++) {
                byte byte0 = md[i];
                // Java bytes are signed, and >>> widens them to int with sign extension; masking
                // with 0xf keeps only the high nibble, so byte 0xAB yields 'a' then 'b'. The
                // output is always 32 lowercase hex characters, or null if hashing throws.
                str[k++] = hexDigits[byte0 >>> 4 & 0xf];
                str[k++] = hexDigits[byte0 & 0xf];
            }
            return new String(str);
        } catch (Exception e) {
            return null;
        }
    }
    
    public static String encodePassword(String password){
        StringBuilder sb = new StringBuilder(password);
        sb.reverse();
        // Steps: reverse the text, prefix its length as 2 hex digits, Base64-encode, then swap the
        // first and last characters. "abc" becomes "03cba", which encodes to "MDNjYmE=" and after
        // the swap gives "=DNjYmEM".
        sb.insert(0, int2hex(sb.length(), 2));
        StringBuilder base64Encoded = new StringBuilder(new String(Base64.encode(sb.toString().getBytes(), Base64.NO_WRAP)));
        char start = base64Encoded.charAt(0);
        base64Encoded.setCharAt(0, base64Encoded.charAt(base64Encoded.length() - 1));
        base64Encoded.setCharAt(base64Encoded.length() - 1, start);
        return base64Encoded.toString();
    }
    
    public static String int2hex(int i, int len){
        StringBuilder sb = new StringBuilder();
        sb.append(Integer.toHexString(i));
        // Left-pads with zeros up to len digits, or keeps only the last len digits: (300, 2) gives
        // "2c" from "12c". A negative i starts from its 8-digit two's-complement hex.
        if(sb.length() <= len){
            while(sb.length() < len){
                sb.insert(0, "0");
            }
        } else {
            sb.delete(0, sb.length() - len);
        }
        return sb.toString();
    }
}
