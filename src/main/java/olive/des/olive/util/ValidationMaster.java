/*
 * Validates one string through chained calls: setPar stores the value, a Vali method checks it and
 * sets the result flag, and getResult reads that flag. Each check overwrites result instead of
 * combining with the previous one, so when running several checks, call getResult after each.
 * ValiTimeBeforeAfter and ValiAge use their arguments instead of the stored value, and the static
 * helpers touch no state.
 */
package olive.des.olive.util;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.apache.commons.lang.StringUtils;

public class ValidationMaster {

	/** 年月日yyyy-mm-dd形式の正規表現 */
	public static final String MATCH_DATE = "^[0-9]{4}-([0][0-9]|[1][0-2])-([0][1-9]|[12][0-9]|[3][01])$";

	private String value;
	private boolean result = true;
	//バリデーション処理

	public ValidationMaster ValiKuhaku() {
		//すべて半角スペースと全角スペースの場合falseを返す。
		result = !(StringUtils.equals(StringUtils.replace(StringUtils.replace(value, " ", ""), "　", ""), ""));
		return this;
	}

	/**
	 * ValiInt runs first and sets result itself; the length count then includes a minus sign, so
	 * "-12" counts as 3 against keta.
	 */
	public ValidationMaster ValiIntKeta(int keta) {
		//数値以外を受け付けない、指定の桁数以外を受け付けない。
		if (!ValiInt().getResult()) {
			result = false;
			return this;
		}
		int tmpnum = getMojisu(value);
		result = tmpnum <= keta ? true : false;
		return this;
	}

	/**
	 * Counts encoded bytes, not characters, so the limit depends on encode; an unsupported
	 * encoding counts as 0 bytes and passes.
	 */
	public ValidationMaster ValiLengthMax(String encode,int length) {
		int tmplength = getByte(value, encode);
		result = tmplength <= length;
		return this;
	}

	public ValidationMaster ValiLengthMax(int length) {
		int tmplength = getMojisu(value);
		result = tmplength <= length;
		return this;
	}

	public ValidationMaster ValiLengthMin(int length) {
		int tmplength = getMojisu(value);
		result = tmplength >= length;
		return this;
	}

	/**
	 * Strips colons and compares the digits as integers: "09:30" becomes 930 and "10:00" becomes
	 * 1000, giving true, while equal times give false. Returns the boolean instead of this.
	 */
	public boolean ValiTimeBeforeAfter(String beforeTime,String afterTime){
		try{
			int tmpBeforeTime = Integer.parseInt(beforeTime.replaceAll(":",""));
			int tmpAfterTime = Integer.parseInt(afterTime.replaceAll(":",""));

			result = tmpBeforeTime < tmpAfterTime;
		}catch(NumberFormatException e){
			result = false;
		}
		return result;
	}

	//以下設定メソッド
	public ValidationMaster setPar(String value) {
		this.value = value;
		return this;
	}

	public String getPar(){
		return this.value;
	}

	public boolean getResult() {
		return result;
	}

	//必須入力チェック
	public ValidationMaster ValiRequire() {
		//未入力の場合falseを返す。
		if (!(value != null && value.length() > 0)) {
			result = false;
		} else {
			// The literal text "null" is treated as missing input, the same as null or empty.
			result = (!StringUtils.equals(value, "null")) ? true : false;
		}
		return this;
	}

	public ValidationMaster ValiEmail() {
		String email_pattern = "[a-zA-Z0-9_\\.\\-\\+]+@[0-9a-zA-Z\\.\\-]+\\.+[a-zA-Z]{2,4}";
		//見た目が「email@hoge .com」の形であっているかどうかを判定、result（戻り値）がtrueならOK。
		result = value.matches(email_pattern);
		return this;
	}

	public ValidationMaster ValiEiSuu() {
		String eisuu_pattern = "[a-zA-Z0-9]+";
		//半角英数字のみかどうかを判定、result（戻り値）がtrueならOK。
		result = value.matches(eisuu_pattern);
		return this;
	}

	/**
	 * Non-empty input other than "null" passes unless it parses as a negative integer: "3" and
	 * "abc" pass, "-1" fails. The inner ValiInt call overwrites result before the final
	 * assignment.
	 */
	public ValidationMaster ValiArrayRequire() {
		//未入力の場合falseを返す。
		if (!(value != null && value.length() > 0)) {
			result = false;
		} else {
			if (!StringUtils.equals(value, "null")) {
				if (ValiInt().getResult()) {
					result = Integer.parseInt(value) < 0 ? false : true;
				} else {
					result = true;
				}
			} else {
				result = false;
			}
		}
		return this;
	}

	public ValidationMaster ValiInt() {
		try {
			Integer.parseInt(value);
			result =  true;
		} catch (NumberFormatException e) {
			result =  false;
		}
		return this;
	}

	/**
	 * The pattern checks only shape and ranges, so month 00 or a February 31st gets through it;
	 * the non-lenient parse then rejects any date that does not exist.
	 */
	public ValidationMaster ValiDate(){

		//文字列のパターンが年月日の形式に一致しているかチェック
		if(value.matches(MATCH_DATE)){
			SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd");
			sd.setLenient(false);
			try{ // 存在日付かチェック
				sd.parse(value);
				result = true;
			}catch (ParseException pe){
				result = false;
			}
		}else{
			result = false;
		}
		return this;
	}

	/**
	 * Accepts the given birth date only if it falls on or before the date exactly age years back
	 * from today. tmpMonth is compared with Calendar.MONTH, which counts from 0, so it must be
	 * zero-based too. For age 18, a birth date exactly 18 years ago passes and one a day later
	 * fails.
	 */
	public ValidationMaster ValiAge(int tmpYear,int tmpMonth,int tmpDay,int age){

		Calendar ageCal = Calendar.getInstance();
		ageCal.add(Calendar.YEAR, -age);

		int birthyear = ageCal.get(Calendar.YEAR);
		int birthmonth = ageCal.get(Calendar.MONTH);
		int birthday = ageCal.get(Calendar.DAY_OF_MONTH);

		//年が未来の人は受け付けない。
		if(birthyear < tmpYear){
			result = false;
			//年が同じだが月が未来の人は受け付けない。
		}else if(birthyear == tmpYear){
			if(birthmonth < tmpMonth){
				result = false;
				//年と月が同じだが日にちが未来の人は受け付けない。
			}else if(birthmonth == tmpMonth){
				result = birthday < tmpDay ? false : true;
			}else{
				result = true;
			}
			//それ以外は受け付ける。
		}else{
			result = true;
		}
		return this;
	}

	//その他の処理
	/*********************************
	 * <code>String text</code> のバイト数を <code>encode</code> を指定して、<br>
	 * 全角＝２，半角＝１  で取得する。<br>
	 * テキストがnull又は、テキスト長が0の場合は0が返される。
	 * @param text バイト数を調べるテキスト
	 * @param encode エンコード（SHIFT-JIS、UTF-8）
	 * @return バイト数、テキストがnull又は、テキスト長が0の場合、0が返る。
	 * ********************************/
	public static int getByte(String text, String encode){
		int length = 0;
		if (!(text == null || text.length() == 0)) {
			try {
				length = text.getBytes(encode).length;
			} catch (UnsupportedEncodingException e) {
			}
		}
		return length;
	}

	/*********************************
	 * <code>String text</code> の文字数を返す。<br>
	 * テキストがnull又は、テキスト長が0の場合は0が返される。
	 * @param text 文字数を調べるテキスト
	 * @return 文字数、テキストがnull又は、テキスト長が0の場合、0が返る。
	 * *******************************/
	public static int getMojisu(String text) {
		int keta = 0;
		if (!(text == null || text.length() == 0)) {
			keta =  text.length();
		}
		return keta;
	}

	/**
	 * Same parse as ValiInt, but static and without touching result; null gives false because
	 * parseInt throws NumberFormatException for it.
	 */
	public static boolean isNumber(String val){
		boolean isNum = false;
		try {
			Integer.parseInt(val);
			isNum = true;
		} catch(NumberFormatException e) {}
		return isNum;
	}
}
