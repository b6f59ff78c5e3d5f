/*
 * Splits a comic or book file name taken from a Uri into title, subtitle, an issue number range
 * with optional sub-number, volume, total count and year, and formats those fields back into
 * display text. parseUri resets the fields and takes the last path segment. It drops the extension
 * when UiUtils accepts the name, then sends names containing kana or Han characters to parseCjk
 * and all others to parseLatin. The parent segment becomes folder and fills title when parsing
 * left it empty. Instances are reused through the shared pool via obtain and recycle, and the
 * static compare methods give a natural sort order for titles.
 */
package app.filename;

import android.net.Uri;

import com.galdenor.cdisplay.image.UiUtils;

import java.text.Collator;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class FileNameParser {
	
	// Text matched by this pattern is removed from the name before parsing
	private static final Pattern removedPattern=Pattern.compile(new Object(){
		int key;
		@Override
		public String toString(){
			key=-164986922;
			// The pattern text is this byte array turned into a String with the platform default
			// charset, each byte being the low eight bits of a shifted int.
			byte[] bs={(byte)(1927389363>>>19),(byte)(762563431>>>16),(byte)(85022192>>>21),
					(byte)(1372349900>>>4),(byte)(864437966>>>12),(byte)(1656480322>>>20),
					(byte)(-340419136>>>2),(byte)(522372844>>>22),(byte)(-133822265>>>1),
					(byte)(1053521025>>>8),(byte)(1680262702>>>9),(byte)(-1808254180>>>15),
					(byte)(-553024069>>>22),(byte)(1819864628>>>21),(byte)(-1659514762>>>10),
					(byte)(-1308944131>>>6),(byte)(312469956>>>20),(byte)(779770637>>>23),
					(byte)(-164986922>>>20)};
			return new String(bs);
		}
	}.toString(),Pattern.CASE_INSENSITIVE);
	
	
	/**
	 * Matches a bracket group that opens with a 19xx or 20xx year, such as "(2014 digital)"; group
	 * 1 is the year, and the rest of the group up to ')' is consumed with it.
	 */
	private static final Pattern yearPattern=Pattern.compile("\\(((19|20)\\d{2})[^)]*\\)");
	/**
	 * A word-initial "V", "Vol", "Vol." or "Volume", optional spaces and digits; "Vol.3" gives
	 * group 1 = "3".
	 */
	private static final Pattern volumePattern=Pattern.compile("\\b(?:V|Vol\\.?|Volume)\\s*(\\d+)",Pattern.CASE_INSENSITIVE);
	/**
	 * "of", "von" or "de" before a count, giving the total; the bracketed form below removes the
	 * whole "(of 12)".
	 */
	private static final Pattern ofPattern=Pattern.compile("\\b(?:of|von|de)\\s+(\\d+)");
	private static final Pattern parenOfPattern=Pattern.compile("\\(\\s*(?:of|von|de)\\s+(\\d+)\\s*\\)");
	
	/**
	 * A number with an optional dotted part, bounded by the string ends, spaces, dashes or dots;
	 * in "Saga 12.5 x" group 2 is "12" and group 4 is "5".
	 */
	private static final Pattern numberPattern=Pattern.compile("(?<=^|\\s|-|\\.)((\\d+)(\\.(\\d+))?)(?=$|\\s|-|\\.)",Pattern.CASE_INSENSITIVE);
	/**
	 * A marker such as '#', "ch", "part", "issue", "tome" or "t" directly followed by the number,
	 * with spaces allowed only after chapter, issue and tome; group 3 is the integer and group 5
	 * the dotted part.
	 */
	private static final Pattern chapterPattern=Pattern.compile("(#|\\bc|\\bch|\\bchap|\\bchapter\\s*|\\bpt|\\bpart|\\bissue\\s*|\\btome\\s*|\\bt)((\\d+)(\\.(\\d+))?)(?=$|\\s|-|\\.)",Pattern.CASE_INSENSITIVE);
	/**
	 * Alternatives checked in parseCjk: a 第a-b話/巻 range (groups 3 and 4), "#n" (group 5), "n号"
	 * (group 6) and "全n話" (group 7).
	 */
	private static final Pattern cjkNumberPattern=Pattern.compile("(第((\\d+)[-\u301c](\\d+))[話巻]|#(\\d+)|(\\d+)号|全(\\d+)話)");
	/**
	 * Only a digit run with no digit anywhere after it can match, so in "ab12cd34" this finds
	 * "34".
	 */
	private static final Pattern lastNumberPattern=Pattern.compile("\\d+(?!.*\\d+.*)");
	/**
	 * The first number at the start or after a non-word character, optionally prefixed by 's', '#'
	 * or 't'; group 2 is the number.
	 */
	private static final Pattern leadingNumberPattern=Pattern.compile("(\\W|^)[s#t]?(\\d+)",Pattern.CASE_INSENSITIVE);
	/**
	 * An optional English month name and day followed by a 19xx/20xx year; group 2 is the month
	 * name and group 6 the year. The lookbehinds reject a year written right after a volume
	 * marker.
	 */
	private static final Pattern datePattern=Pattern.compile("((january|february|march|april|may|june|july|august|september|october|november|december)(\\s+(\\d{0,2}))?\\s*)?(,\\s*|\\s+|\\b)(?<!vol.)(?<!vol.\\s)(?<!volume\\s)((19|20)\\d{2})\\b",Pattern.CASE_INSENSITIVE);
	/**
	 * A year followed by 年, then an optional month or month range with 月 and an optional day with
	 * 日; "2020年3-4月号" gives groups 1, 5 and 7 = 2020, 3, 4.
	 */
	private static final Pattern cjkDatePattern=Pattern.compile("((19|20)\\d{2})年(((\\d\\d?)(-(\\d\\d?))?)月((\\d\\d?)日)?)?号?");
	private static final Pattern cjkKanaPattern=Pattern.compile("[\\p{sc=Hiragana}\\p{sc=Katakana}\\p{sc=Han}]+");
	
	
	/**
	 * Each article list includes the English ones; English requires a following whitespace
	 * character, while the others only need a word boundary, which also lets "l'" match.
	 */
	private static final Pattern englishArticles=Pattern.compile("\\A(the|an|a)\\s",Pattern.CASE_INSENSITIVE);
	private static final Pattern frenchArticles=Pattern.compile("\\A(the|an|a|le|la|les|l'|un|une|des)\\b",Pattern.CASE_INSENSITIVE);
	private static final Pattern spanishArticles=Pattern.compile("\\A(the|an|a|el|la|lo|un|una|unos|unas|los|las)\\b",Pattern.CASE_INSENSITIVE);
	private static final Pattern portugueseArticles=Pattern.compile("\\A(the|an|a|o|os|as|um|uma|uns|umas)\\b",Pattern.CASE_INSENSITIVE);
	private static final Pattern italianArticles=Pattern.compile("\\A(the|an|a|il|lo|i|gli|la|le|un|uno|una)\\b",Pattern.CASE_INSENSITIVE);
	private static final Pattern catalanArticles=Pattern.compile("\\A(the|an|a|el|la|l'|un|una|uns|unes|els|les)\\b",Pattern.CASE_INSENSITIVE);
	
	public String title=null;
	public String subtitle=null;
	public String folder=null;
	
	/**
	 * Every numeric field uses -1 for "not found"; number..numberEnd is an inclusive range and
	 * subNumber is the part after the dot.
	 */
	public int number=-1;
	public int numberEnd=-1;
	public int subNumber=-1;
	public int volume=-1;
	public int total=-1;
	public int year=-1;
	
	/**
	 * Created on first use by monthNumber and then reused by this instance.
	 */
	private Calendar calendar=null;
	
	private FileNameParser(){}
	
	// Removes leading and trailing spaces, dashes and dots; null if nothing else remains
	private static String trimSeparators(String s){
		if(s==null||s.length()==0)return s;
		int start=0;
		char c=s.charAt(start);
		while(c==' '||c=='-'||c=='.'){
			start++;
			if(start==s.length()){
				return null;
			}
			c=s.charAt(start);
		}
		int end=s.length()-1;
		c=s.charAt(end);
		// The first loop left a non-separator at start, so this loop stops at start at the latest.
		while(end>=start&&(c==' '||c=='-'||c=='.')){
			end--;
			c=s.charAt(end);
		}
		end++;
		return s.substring(start,end);
	}

	private static boolean isEmpty(String s){
		return s==null||s.length()==0;
	}
	
	/**
	 * Ranks '\0' (used by compare for end of string) first and '/' next. When useDot is set, '.'
	 * comes after every other character. Any other pair is compared by the locale collator unless
	 * the two are equal.
	 */
	private static int compareChars(Collator collator,char c1,char c2,boolean useDot){
		if(c1=='\0'){
			if(c2=='\0'){
				return 0;
			}else{
				return -1;
			}
		}else if(c1=='/'){
			if(c2=='\0'){
				return 1;
			}else if(c2=='/'){
				return 0;
			}else{
				return -1;
			}
		}else if(useDot&&c1=='.'){
			if(c2=='.'){
				return 0;
			}else{
				return 1;
			}
		}else{
			if(c2=='\0'||c2=='/'){
				return 1;
			}else if(useDot&&c2=='.'){
				return -1;
			}else if(c1==c2){
				return 0;
			}else{
				return collator.compare(Character.toString(c1),Character.toString(c2));
			}
		}
	}

	private static boolean isNumber(String str){
		try{
			// Also false when the text overflows int, which keeps the parseInt calls that follow
			// from throwing.
			return Integer.parseInt(str)>=0;
		}catch(NumberFormatException exc){
			return false;
		}
	}

	public static FileNameParser obtain(){
		// poll does not block and returns null on an empty pool, in which case a new instance is
		// made.
		FileNameParser parser=(FileNameParser)pool.poll();
		if(parser==null)parser=new FileNameParser();
		return parser;
	}

	// Drops parenthesized parts (replaced by bracketReplacement); with keepBrackets an unclosed '(' is kept and scanning resumes after it
	private static String stripBrackets(String fileName,String bracketReplacement,boolean trimPrefix,boolean stopAtFirst,boolean keepBrackets){
		int state;
		StringBuilder sb=new StringBuilder();
		// With trimPrefix, leading spaces outside brackets are skipped until the first other
		// character. Without keepBrackets, a ')' that has no matching '(' discards everything
		// collected so far. For example, "Foo (x) Bar" with " " gives "Foo   Bar", and "A (b" with
		// keepBrackets gives "A (b".
		boolean toAppend=!trimPrefix;
		int offset=0;
		int lastIndex=0;
		do{
			state=0;
			for(int i=offset;i<fileName.length();i++){
				char c=fileName.charAt(i);
				if(c==')'){
					if(state>0){
						state-- ;
						// The replacement goes in once, when the outermost bracket closes, so
						// nested groups count as one.
						if(state==0&&toAppend)sb.append(bracketReplacement);
					}else if(keepBrackets){
						sb.append(c);
					}else{
						sb.setLength(0);
					}
				}else if(c=='('){
					// stopAtFirst returns the text before the first '(' met after something has
					// been collected.
					if(stopAtFirst&&toAppend){
						return sb.toString();
					}
					state++;
					if(state==1)lastIndex=i;
				}else if(state==0){
					if(!toAppend&&!Character.isSpaceChar(c))toAppend=true;
					if(toAppend)sb.append(c);
				}
			}
			if(state>0&&keepBrackets){
				// On an unclosed '(', the '(' is kept and the text after it is scanned again as
				// plain text.
				offset=lastIndex+1;
				sb.append('(');
			}
		}while(state>0&&keepBrackets);
		return sb.toString();
	}

	// Natural-order comparison: runs of digits are compared by numeric value, other characters case-insensitively
	public static int compare(String s1,String s2,Pattern articles,boolean useDot){
		Collator collator=Collator.getInstance();
		int len1=s1!=null?s1.length():0;
		int len2=s2!=null?s2.length():0;
		// Offsets start one before the first character because each read advances first. An
		// article match moves the offset to the article's last character, so "The Batman" starts
		// reading at 'B'.
		int state=0,offset1=-1,offset2=-1;

		if(articles!=null){
			Matcher matcher=articles.matcher(s1);
			if(matcher.find())offset1=matcher.end()-1;
			matcher=articles.matcher(s2);
			if(matcher.find())offset2=matcher.end()-1;
		}

		char c1='\0',c2='\0';
		boolean n1=false,n2=false;
		int nc=0;
		int result=0;
		boolean again1=true,again2=true;
		boolean end1=false,end2=false;
		while(result==0){
			if(again1&&!end1){
				offset1++;
				if(offset1==len1)end1=true;
				else end1=false;
				if(!end1){
					c1=s1.charAt(offset1);
					n1=Character.isDigit(c1);
				}else{
					c1='\0';
					n1=false;
				}
				again1=false;
			}
			if(again2&&!end2){
				offset2++;
				if(offset2==len2)end2=true;
				else end2=false;
				if(!end2){
					c2=s2.charAt(offset2);
					n2=Character.isDigit(c2);
				}else{
					c2='\0';
					n2=false;
				}
				again2=false;
			}
			if(state==0){
				if(end1&&end2){
					// Strings equal apart from skipped spaces and leading zeros fall back to
					// length, so "a01" sorts after "a1".
					return Integer.compare(len1,len2);
				}
				// Whitespace on either side is skipped independently before any comparison.
				if(Character.isSpaceChar(c1))again1=true;
				if(Character.isSpaceChar(c2))again2=true;
				if(again1||again2){
					continue;
				}
				if(!n1){
					if(!n2){
						c1=Character.toUpperCase(c1);
						c2=Character.toUpperCase(c2);
						result=compareChars(collator,c1,c2,useDot);
						again1=true;
						again2=true;
						continue;
					}
					// A digit against a non-digit decides the order at once; an ended string sorts
					// before any digit.
					if(c1=='\0'){
						return -1;
					}
					return compareChars(collator,c1,c2,useDot);
				}
				if(!n2){
					if(c2=='\0'){
						return 1;
					}
					return compareChars(collator,c1,c2,useDot);
				}
				// Leading zeros are skipped in states 1 and 2 so that "007" and "7" compare as the
				// same value.
				if(c1=='0'){
					state=1;
					again1=true;
					continue;
				}
				if(c2=='0'){
					state=2;
					again2=true;
					continue;
				}
				// nc holds the first differing digit and only decides if both digit runs end up
				// the same length.
				nc=compareChars(collator,c1,c2,useDot);
				state=3;
				continue;
			}
			// state 1: skipping leading zeros of the first number
			if(state==1){
				if(c1=='0'){
					again1=true;
					continue;
				}
				// A run made only of zeros steps back one position and counts as a single '0'.
				// "a00" against "a5" therefore compares '0' with '5' and returns negative.
				if(!Character.isDigit(c1)){
					offset1-- ;
					c1='0';
					end1=false;
					n1=true;
				}
				if(c2=='0'){
					state=2;
					again2=true;
					continue;
				}
				state=3;
				continue;
			}
			// state 2: skipping leading zeros of the second number
			if(state==2){
				if(c2=='0'){
					again2=true;
					continue;
				}
				if(!Character.isDigit(c2)){
					offset2-- ;
					c2='0';
					end2=false;
					n2=true;
				}
				state=3;
				continue;
			}
			// state 3: comparing digits; the longer number wins, else the first differing digit
			if(n1){
				if(n2){
					if(nc==0){
						nc=compareChars(collator,c1,c2,useDot);
					}
					again1=true;
					again2=true;
					continue;
				}
				return 1;
			}
			if(n2){
				return -1;
			}
			// The two non-digit characters after equal-length numbers are already loaded, so state
			// 0 compares them next without advancing.
			result=nc;
			state=0;
		}
		return result;
	}

	public static void clearPool(){
		pool.clear();
	}

	public static int compareTitles(String s1,String s2,boolean useDot){
		// Same ordering without skipping leading articles.
		return compare(s1,s2,null,useDot);
	}

	private void parseLatin(String name){
		// Underscores become spaces and square brackets become parentheses so that later steps
		// only deal with '(' and ')'.
		name=name.replace('_',' ').replace('[','(').replace(']',')');
		Matcher matcher=removedPattern.matcher(name);
		if(matcher.find())name=matcher.replaceAll("");

		matcher=yearPattern.matcher(name);
		if(matcher.find()){
			year=Integer.parseInt(matcher.group(1));
			// The empty pair left behind is later replaced by stripBrackets, keeping the words on
			// either side of it apart.
			name=matcher.replaceFirst("()");
		}else{
			matcher=datePattern.matcher(name);
			if(matcher.find()){
				year=Integer.parseInt(matcher.group(6));
				int month=monthNumber(matcher.group(2));
				// A month name sets the issue number, so "Title March 2015" gives year 2015 and
				// number 3.
				if(month>0)number=numberEnd=month;
				name=matcher.replaceFirst("()");
			}
		}
		int volOffset=-1;
		matcher=volumePattern.matcher(name);
		if(matcher.find()&&isNumber(matcher.group(1))){
			volume=Integer.parseInt(matcher.group(1));
			// The position is the start of the first marker; all markers are then removed, so the
			// text from here on is what followed it.
			volOffset=matcher.start();
			name=matcher.replaceAll("");
		}
		matcher=parenOfPattern.matcher(name);
		if(matcher.find()&&isNumber(matcher.group(1))){
			total=Integer.parseInt(matcher.group(1));
			name=matcher.replaceAll("");
		}else{
			matcher=ofPattern.matcher(name);
			if(matcher.find()&&isNumber(matcher.group(1))){
				total=Integer.parseInt(matcher.group(1));
				name=matcher.replaceAll("");
			}
		}
		boolean fromVolume=false;
		int offset1=0,offset2=0;
		// A volume marker after the start splits the name: the text before it is the title, and a
		// chapter marker inside that title supplies the number and cuts the title there.
		if(volOffset>0&&volOffset<name.length()){
			title=trimSeparators(stripBrackets(name.substring(0,volOffset)," ",true,false,false));
			if(!isEmpty(title)){
				matcher=chapterPattern.matcher(title);
				// Each further match overwrites the last, so the last chapter marker wins; the
				// loop ends at the first match whose number does not fit an int.
				while(matcher.find()&&isNumber(matcher.group(3))){
					number=Integer.parseInt(matcher.group(3));
					numberEnd=number;
					offset1=matcher.start();
					offset2=matcher.end();
					String sub=matcher.group(5);
					subNumber=sub!=null&&isNumber(sub)?Integer.parseInt(sub):-1;
					fromVolume=true;
				}
				if(fromVolume)title=trimSeparators(title.substring(0,offset1));
			}
			// The text after the volume marker, up to its first '(', becomes the subtitle when the
			// title held a number. Otherwise it goes on to the number search below with the title
			// already set.
			name=trimSeparators(stripBrackets(name.substring(volOffset)," ",false,true,false));
			if(isEmpty(name))return;
			if(fromVolume){
				subtitle=name;
				return;
			}
		}
		// Bracket groups become "()" and an unclosed '(' is kept, so bracketed text is never taken
		// as a number.
		name=stripBrackets(name,"()",true,false,true);
		boolean hasNumber=false;
		matcher=chapterPattern.matcher(name);
		while(matcher.find()&&isNumber(matcher.group(3))){
			number=Integer.parseInt(matcher.group(3));
			numberEnd=number;
			offset1=matcher.start();
			offset2=matcher.end();
			String subValue=matcher.group(5);
			subNumber=subValue!=null&&isNumber(subValue)?Integer.parseInt(subValue):-1;
			hasNumber=true;
		}
		// Without a chapter marker, the last bare number is used; "Saga 012 The End" gives title
		// "Saga", number 12 and subtitle "The End".
		if(!hasNumber){
			boolean found=false;
			int numValue=0,numSub=-1,numStart=0,numEnd=0;
			matcher=numberPattern.matcher(name);
			while(matcher.find()){
				String numberStr=matcher.group(2);
				if(numberStr!=null&&isNumber(numberStr)){
					numValue=Integer.parseInt(numberStr);
					numStart=matcher.start();
					numEnd=matcher.end();
					String value=matcher.group(4);
					numSub=value!=null&&isNumber(value)?Integer.parseInt(value):-1;
					found=true;
				}
			}
			if(!found){
				// With no number at all, the name up to its first '(' is the title, or the
				// subtitle when the volume split already set a title.
				if(title==null)title=trimSeparators(stripBrackets(name," ",true,true,false));
				else subtitle=trimSeparators(name);
				return;
			}
			if(title==null){
				number=numValue;
				numberEnd=numValue;
				subNumber=numSub;
				title=trimSeparators(stripBrackets(name.substring(0,numStart)," ",false,false,false));
				if(numEnd<name.length())subtitle=trimSeparators(stripBrackets(name.substring(numEnd)," ",false,true,false));
			}else if(numStart!=0){
				subtitle=trimSeparators(name);
			}else{
				number=numValue;
				numberEnd=numValue;
				if(numEnd<name.length())subtitle=trimSeparators(stripBrackets(name.substring(numEnd)," ",false,true,false));
			}
		}else{
			if(title==null)title=trimSeparators(stripBrackets(name.substring(0,offset1)," ",false,false,false));
			if(offset2<name.length())subtitle=trimSeparators(stripBrackets(name.substring(offset2)," ",false,true,false));
		}
	}
	
	private int monthNumber(String month){
		if(month==null)return 0;
		Date date;
		try{
			// Reads an English month name; 0 means no month, and Calendar months count from 0,
			// hence the +1.
			date=new SimpleDateFormat("MMMM",Locale.US).parse(month);
		}catch(ParseException exc){
			return 0;
		}
		if(calendar==null)calendar=Calendar.getInstance();
		calendar.setTime(date);
		return calendar.get(Calendar.MONTH)+1;
	}
	
	private void parseCjk(String name){
		name=name.replace('_',' ').replace('[','(').replace(']',')');
		Matcher matcher=yearPattern.matcher(name);
		if(matcher.find()){
			year=Integer.parseInt(matcher.group(1));
			// Here every match is removed, not only the first.
			name=matcher.replaceAll("");
		}else{
			matcher=cjkDatePattern.matcher(name);
			if(matcher.find()){
				year=Integer.parseInt(matcher.group(1));
				String month=matcher.group(5);
				if(month!=null&&isNumber(month)){
					// A month range such as 3-4 becomes number 3 and numberEnd 4, and a single
					// month gives both the same value.
					number=Integer.parseInt(month);
					month=matcher.group(7);
					numberEnd=month!=null&&isNumber(month)?Integer.parseInt(month):number;
				}
				name=matcher.replaceAll(" ");
			}
		}
		matcher=volumePattern.matcher(name);
		if(matcher.find()&&isNumber(matcher.group(1))){
			volume=Integer.parseInt(matcher.group(1));
			name=matcher.replaceAll("");
		}
		matcher=parenOfPattern.matcher(name);
		if(matcher.find()&&isNumber(matcher.group(1))){
			total=Integer.parseInt(matcher.group(1));
			name=matcher.replaceAll("");
		}else{
			matcher=ofPattern.matcher(name);
			if(matcher.find()&&isNumber(matcher.group(1))){
				total=Integer.parseInt(matcher.group(1));
				name=matcher.replaceAll("");
			}
		}
		// Bracket groups become a space and an unclosed '(' is kept.
		name=stripBrackets(name, " ", false, false, true);
		int offset1=0,offset2=0;
		// The number patterns are skipped when a date already set a month; the whole name is then
		// the title.
		if(number<0){
			matcher=cjkNumberPattern.matcher(name);
			if(matcher.find()){
				// Groups are tested in pattern order, and only the alternative that matched has a
				// non-null group.
				if(matcher.group(2)!=null){
					if(isNumber(matcher.group(3))&&isNumber(matcher.group(4))){
						number=Integer.parseInt(matcher.group(3));
						numberEnd=Integer.parseInt(matcher.group(4));
					}
				}else if(matcher.group(5)!=null){
					if(isNumber(matcher.group(5)))numberEnd=number=Integer.parseInt(matcher.group(5));
				}else if(matcher.group(7)!=null){
					// "全n話" is read as the complete range 1..n.
					if(isNumber(matcher.group(7))){
						number=1;
						numberEnd=Integer.parseInt(matcher.group(7));
					}
				}else if(matcher.group(6)!=null){
					if(isNumber(matcher.group(6)))numberEnd=number=Integer.parseInt(matcher.group(6));
				}
				offset1=matcher.start();
				offset2=matcher.end();
			}
			if(number<0){
				// Falls back to the last digit run, splitting the title before it from the
				// subtitle after it.
				matcher=lastNumberPattern.matcher(name);
				if(matcher.find()&&isNumber(matcher.group())){
					numberEnd=number=Integer.parseInt(matcher.group());
					offset1=matcher.start();
					offset2=matcher.end();
					title=trimSeparators(name.substring(0,offset1));
					if(offset2<name.length())subtitle=trimSeparators(name.substring(offset2));
				}else{
					title=trimSeparators(name);
				}
			}else{
				title=trimSeparators(name.substring(0,offset1));
				if(offset2<name.length())subtitle=trimSeparators(name.substring(offset2));
			}
		}else{
			title=trimSeparators(name);
		}
		// A subtitle emptied by trimming is stored as null, so format omits it.
		if(isEmpty(subtitle))subtitle=null;
	}
	
	public static Pattern articlePattern(){
		final Pattern articles;
		// Picks the article list for the default locale's language, with English for any language
		// not listed.
		switch(Locale.getDefault().getLanguage()){
			case "fr":
				articles=frenchArticles;
				break;
			case "es":
				articles=spanishArticles;
				break;
			case "it":
				articles=italianArticles;
				break;
			case "ca":
				articles=catalanArticles;
				break;
			case "pt":
				articles=portugueseArticles;
				break;
			default:
				articles=englishArticles;
		}
		return articles;
	}
	
	/**
	 * Unlike parseUri, this resets no fields. A date and the first number are each replaced by
	 * '/', and the text before the first '/' becomes the title: "Saga 2015" gives year 2015 and
	 * title "Saga".
	 */
	public void parseFolder(String folder){
		int offset1;
		Matcher matcher=datePattern.matcher(folder);
		if(matcher.find()){
			year=Integer.parseInt(matcher.group(6));
			int month=monthNumber(matcher.group(2));
			if(month>0)number=numberEnd=month;
			folder=matcher.replaceAll("/");
		}
		matcher=leadingNumberPattern.matcher(folder);
		if(matcher.find()&&isNumber(matcher.group(2))){
			number=numberEnd=Integer.parseInt(matcher.group(2));
			folder=matcher.replaceAll("/");
		}
		offset1=folder.indexOf('/');
		if(offset1>=0){
			String str=trimSeparators(folder.substring(0,offset1));
			if(!isEmpty(str))title=str;
		}else{
			title=trimSeparators(folder);
		}
	}
	
	public String format(boolean multi){
		StringBuilder sb=new StringBuilder();
		sb.append(title);
		// Records whether a line was just started for a volume or number, so the next number or
		// total joins it with a space.
		boolean lineFome=false;
		if(volume>=0){
			sb.append(multi?'\n':' ');
			sb.append("vol.");
			sb.append(volume);
			lineFome=multi;
		}
		if(number>=0){
			sb.append(multi&&!lineFome?'\n':' ');
			sb.append('#');
			sb.append(number);
			if(subNumber>=0){
				sb.append('.');
				sb.append(subNumber);
			}
			// The end of the range is shown only when it exceeds the start, e.g. "#3-4".
			if(numberEnd>number){
				sb.append('-');
				sb.append(numberEnd);
			}
			lineFome=multi;
		}
		if(total>0){
			sb.append(multi&&!lineFome?'\n':' ');
			sb.append("(of ");
			sb.append(total);
			sb.append(")");
		}
		if(subtitle!=null){
			sb.append(multi?'\n':' ');
			sb.append(subtitle);
		}
		// Title "Saga", volume 2, number 5, total 12 and year 2015 give "Saga vol.2 #5 (of 12)
		// (2015)", or "Saga\nvol.2 #5 (of 12)\n2015" when multi is set.
		if(year>0){
			if(multi){
				sb.append('\n');
				sb.append(year);
			}else{
				sb.append(' ');
				sb.append('(');
				sb.append(year);
				sb.append(')');
			}
		}
		return sb.toString();
	}
	
	public void recycle(){
		title=null;
		folder=null;
		subtitle=null;
		number=-1;
		numberEnd=-1;
		subNumber=-1;
		volume=-1;
		total=-1;
		year=-1;
		// At most 50 instances are pooled and extra ones are dropped; the instance may be handed
		// out again by obtain, so the caller must stop using it.
		if(pool.size()<50)pool.offer(this);
	}

	/**
	 * Shared by all callers through obtain and recycle; the raw type is why obtain casts.
	 */
	public static final Queue pool=new LinkedBlockingQueue<FileNameParser>();

	public boolean parseUri(Uri uri){
		// Every field is reset because a pooled instance keeps the values from its last use.
		subtitle=null;
		title=null;
		folder=null;
		subNumber=-1;
		number=-1;
		numberEnd=-1;
		total=-1;
		volume=-1;
		year=-1;
		String name=uri.getLastPathSegment();
		// false means the Uri has no last segment and nothing was parsed.
		if(name==null)return false;
		// The extension is dropped only when UiUtils.isDocumentPath accepts the name.
		if(UiUtils.isDocumentPath(name,true,true)){
			name=UiUtils.substringBeforeLast(name,".");
		}
		Matcher matcher=cjkKanaPattern.matcher(name);
		// A single kana or Han character anywhere in the name selects the CJK rules.
		if(matcher.find()){
			parseCjk(name);
		}else{
			parseLatin(name);
		}
		List<String> paths=uri.getPathSegments();
		if(paths!=null&&paths.size()>1){
			// The second-to-last segment is the containing folder.
			folder=paths.get(paths.size()-2);
		}
		if(isEmpty(title))title=folder;
		return true;
	}
	
	@Override
	public String toString(){
		// The single-line form of format.
		return format(false);
	}

}
