package com.wellarel.commons.print.template;

import com.wellarel.commons.datatree.DataTree;
import com.wellarel.commons.datatree.Item;
import com.wellarel.commons.text.HtmlLexer;
import com.wellarel.commons.text.HtmlUtils;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.beanutils.PropertyUtils;

/*
	
	Available formats for resolver result
	
	${foo} = data.foo
	${foo.bar} = data.foo.bar
	${foo[1]} = data.foo[1]
	${foo.bar[1]} = data.foo.bar[1]
	
*/

/**
 * The Class Resolver.
 *
 */
public class Resolver {
	
	/** The map. */
	private HashMap<String,DataTree> map = new HashMap<String,DataTree>();  // maps prefixes to datatrees
	
	/** The obj map. */
	private HashMap<String, Object> objMap = new HashMap<String, Object>();

	/** The default data. */
	private DataTree defaultData;
	
	/** The parent. */
	private Resolver parent = null;
	
	/** The default time zone. */
	private static TimeZone defaultTimeZone = TimeZone.getDefault();
	
	/** The dateformat. */
	private static SimpleDateFormat dateformat = new SimpleDateFormat("d-MMM-yyyy");
	
	/**
	 * Gets the date format.
	 *
	 * @return the date format
	 */
	public static SimpleDateFormat getDateformat() {
		return dateformat;
	}
	
	/**
	 * Sets the default date format.
	 *
	 * @param dateformat the new date format
	 */
	public static void setDateformat(SimpleDateFormat dateformat) {
		Resolver.dateformat = dateformat;
	}
	
	/**
	 * Gets the default time zone.
	 *
	 * @return the default time zone
	 */
	public static TimeZone getDefaultTimeZone() {
		return defaultTimeZone;
	}

	/**
	 * Sets the default time zone.
	 *
	 * @param defaultTimeZone the new default time zone
	 */
	public static void setDefaultTimeZone(TimeZone defaultTimeZone) {
		Resolver.defaultTimeZone = defaultTimeZone;
	}

	
	/**
	 * Instantiates a new resolver.
	 *
	 * @param defaultData the default data
	 */
	public Resolver(DataTree defaultData) {
		this.defaultData = defaultData;
	}
	
	/**
	 * Instantiates a new resolver.
	 *
	 * @param parent the parent
	 */
	public Resolver(Resolver parent) {
		this.parent = parent;
		// A child resolver starts with an empty default tree and relies on the parent for shared
		// data.
		this.defaultData = new DataTree();
	}

	/**
	 * Put.
	 *
	 * @param name the name
	 * @param data the data
	 */
	public void put(String name, DataTree data) {
		map.put(name, data);
	}
	
	/**
	 * Put.
	 *
	 * @param name the name
	 * @param data1 the data 1
	 * @param data2 the data 2
	 */
	public void put(String name, DataTree data1, DataTree data2) {
		map.put(name, data1);
		// The second tree is consulted by getData only for dotted paths that the first tree cannot
		// answer.
		map.put(name + "_2", data2);
	}
	
	/**
	 * Put.
	 *
	 * @param name the name
	 * @param obj the obj
	 */
	public void put(String name, Object obj) {
		objMap.put(name, obj);
	}
	
	/**
	 * Put.
	 *
	 * @param name the name
	 * @param resolver the resolver
	 */
	public void put(String name, Resolver resolver) {
		objMap.put(name, resolver);
	}
	
	/**
	 * Gets the root.
	 *
	 * @return the root
	 */
	public Resolver getRoot() {
		if (parent != null) return parent.getRoot();
		return this;
	}
	
	/**
	 * Gets the data tree.
	 *
	 * @param path the path
	 * @return the data tree
	 */
	public DataTree getDataTree(String path) {
		Object obj = getData(path);
		if (obj != null && obj instanceof DataTree)
			return (DataTree)obj;
		DataTree t = new DataTree();
		// The new tree is registered here, so later calls with the same path get the same tree.
		map.put(path, t);
		return t;
	}
	
	/**
	 * Resolve data tree.
	 *
	 * @param arg the arg
	 * @return the data tree
	 */
	public DataTree resolveDataTree(String arg) {
		if (arg.startsWith("${") && arg.endsWith("}")) {
			Object obj = getData(arg.substring(2, arg.length()-1));
			if (obj != null && obj instanceof DataTree)
				return (DataTree)obj;
		}
		
		return new DataTree();	
	}
		
	/** The token finder. */
	private static Pattern tokenFinder = Pattern.compile("(?:\\$\\{)|(?:<cat )|(?:<compTime )|(?:</cat>)");
	
	/**
	 * Resolve text.
	 *
	 * @param text the text
	 * @return the string
	 */
	public String resolveText(String text) {	
		if (text == null)
			return "";
		
		Matcher matcher = tokenFinder.matcher(text);
		while (matcher.find())
		{
			String replacement = null;
			int start = matcher.start();
			String tag = matcher.group();
			int end = 0;
			
			if (tag.startsWith("${")) 
			{
				end = text.indexOf("}", start) + 1;
				// indexOf returns -1 when no closing brace exists, so end is 0. That tag is left
				// as written and the search moves past it.
				if (end == 0) continue;  // bad tag, doesn't end properly
				tag = text.substring(start, end);
									
				String inner = tag.substring(2, tag.length()-1);  // contents between the { }
				if (inner.endsWith("]"))
				{
					try {
						// If there is no '[', or the index is out of range, the exception is
						// caught and the BAD_ARRAY_INDEX marker is returned.
						int i = inner.indexOf('[');
						String s = inner.substring(i+1, inner.length()-1);
						// The index is either literal digits or a path. A path that resolves to
						// nothing gives index 0.
						int n = (s.matches("[0-9]+")) ? Integer.parseInt(s) : getInteger(s);
						Object array = getData(inner.substring(0,i));
						if (array instanceof String[])
							replacement = ((String[])array)[n];
						else if (array instanceof Object[])
							replacement = ((Object[])array)[n].toString();					
						else if (array instanceof java.util.List<?>)
							replacement = ((java.util.List<?>)array).get(n).toString();											
						else {
							replacement = "BAD_ARRAY_INDEX:" + inner;							
						}
					} 
					catch (Exception e) {
						replacement = "BAD_ARRAY_INDEX:" + inner;
					}
				}
				else 
					replacement = getString(inner);				
			}				
			else if (tag.startsWith("<cat"))
			{
				end = text.indexOf(">", start) + 1;
				if (end == 0) continue;  // bad tag, doesn't end properly							
				replacement = processCatTag(text.substring(start, end));
					
			} else if (tag.startsWith("<compTime"))
			{
				end = text.indexOf(">", start) + 1;
				if (end == 0) continue;  // bad tag, doesn't end properly							
				replacement = processCompTimeTag(text.substring(start, end));
					
			} else if (tag.equals("</cat>") || tag.equals("</compTime>"))
			{
				// Opening cat tags are replaced whole, so the closing tag only needs removing.
				end = start + tag.length();
				replacement = "";
			}
			
			if (replacement != null)
			{				
				// Text is rebuilt and the matcher rescans from the start. A replacement that
				// itself holds a tag is therefore expanded as well. For example, "a${x}b" with x =
				// "1" becomes "a1b".
				text = text.substring(0, start) + replacement + text.substring(end);
				matcher.reset(text);
			}			
		}	

		return text;
	}

	/**
	 * Process comp time tag.
	 *
	 * @param tag the tag
	 * @return the string
	 */
	private String processCompTimeTag(String tag) 
	{
		String start, offset, units, format;
		Map<String, String> attributes = HtmlLexer.lexAttributes(tag);
		start = attributes.get("start");    // ${attr / object}
		offset = attributes.get("offset");  // ${attr/ object}
		units = attributes.get("units");    // y,M,d,h,m,s
		format = attributes.get("format");
		
		if (start == null) 
			return "&lt;compTime&gt;: MISSING start";
		if (offset == null) 
			return "&lt;compTime&gt;: MISSING offset";	
		if (units == null)
			units = "m";
		if (format == null)
			format = "h:mm a";
		
		Object date = resolveObject(start);
		if (date == null || !(date instanceof Date))
			return "&lt;compTime&gt;: INVALID start";
		Object offsetObject = resolveObject(offset);
		if (offsetObject == null || !(offsetObject instanceof Number))
			return "&lt;compTime&gt;: INVALID offset";

		Calendar c = Calendar.getInstance(getTimeZone());
		c.setTime((Date)date);
		
		int field;
		// Only the first letter is read, and case matters. "M" means month, but "months" starts
		// with "m" and counts as minutes. Unknown letters also mean minutes.
		switch (units.charAt(0))
		{
			case 'y':
				field = Calendar.YEAR;
				break;
			case 'M':
				field = Calendar.MONTH;
				break;
			case 'd':
				field = Calendar.DAY_OF_MONTH;
				break;
			case 'h':
				field = Calendar.HOUR;
				break;
			case 'm':
				field = Calendar.MINUTE;
				break;
			case 's':
				field = Calendar.SECOND;
				break;
			default:
				field = Calendar.MINUTE;
				break;
		}
		
		// The offset is truncated to an int, so 1.9 adds 1 unit.
		c.add(field, ((Number)offsetObject).intValue());
		
		
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		sdf.setTimeZone(getTimeZone());
		return sdf.format(c.getTime());
	}
	
	/**
	 * Process cat tag.
	 *
	 * @param tag the tag
	 * @return the string
	 */
	private String processCatTag(String tag) 
	{
		String item, source, expr, delimiter;
		Map<String, String> attributes = HtmlLexer.lexAttributes(tag);
		item = attributes.get("item");
		source = attributes.get("in");    // source
		expr = attributes.get("value");   // expr
		delimiter = attributes.get("separator");
		
		if (item == null) item = "item";
		if (expr == null) expr = "${" + item + "}";
		if (delimiter == null) delimiter = "";
		
		// The "in" attribute must be present, because resolveObject calls startsWith on it.
		Object actual = resolveObject(source);
		if (actual == null || 
				!((actual instanceof Collection<?>) || (actual instanceof Object[])))
			return "&lt;cat&gt;: cannot resolve " + source;
		
		if (actual instanceof Object[]) 
			actual = Arrays.asList(((Object[])actual));
		@SuppressWarnings("unchecked")
		Collection<Object> collection = (Collection<Object>)actual;			
		StringBuilder sb = new StringBuilder();
		
		// Each element gets a child resolver whose parent is this one. The value expression sees
		// the element under the item name and every other name through the parent chain. The
		// separator goes only between elements.
		for (Object obj : collection)
		{
			if (sb.length() > 0) sb.append(delimiter); 							
			Resolver resolver = new Resolver(this);
			resolver.put(item, obj);
			sb.append(resolver.resolveText(expr));						
		}

		return sb.toString();
	}

	/**
	 * Resolve boolean.
	 *
	 * @param arg the arg
	 * @return true, if successful
	 */
	public boolean resolveBoolean(String arg) {
		int i, j;
		
		// handle expressions
		while ((i = arg.indexOf("${")) != -1)
		{
			// Every "${" must have a closing brace; otherwise substring throws. "${!p}" negates,
			// and "${p=3}" compares getInteger(p) with 3.
			j = arg.indexOf('}', i + 2);
			boolean negate = arg.charAt(i+2) == '!';
			String path = arg.substring(i+2 + (negate ? 1 : 0) , j);
			boolean result;
			if (path.contains("="))
			{
				String[] fields = path.split("=");
				result = (getInteger(fields[0]) == Integer.parseInt(fields[1])) ^ negate;
			} 
			else
				result =  getBoolean(path) ^ negate;
			
			// the whole argument is a single expression
			if (i == 0 && j == arg.length()-1)
				return result;
			
			// The expression is replaced by "true" or "false". The tokenizer then requires every
			// comma- or whitespace-separated token to be "true". For example, "${a}, ${!b}" with a
			// true and b false gives "true, true", so the result is true. An argument with no
			// tokens gives true.
			arg = arg.substring(0, i) + result + arg.substring(j+1);
		}
		
		
		StringTokenizer st = new StringTokenizer(arg, " \n\r\t,", false);
		while (st.hasMoreTokens()) {
			if (!("true".equals(st.nextToken())))
				return false;
		}

		return true;
	}
	
	/**
	 * Resolve object.
	 *
	 * @param arg the arg
	 * @return the object
	 */
	public Object resolveObject(String arg) {		 
		if (arg.startsWith("${") && arg.endsWith("}")) 
			return getData(arg.substring(2, arg.length()-1));
		return null;
	}
	
	/**
	 * Resolve integer.
	 *
	 * @param arg the arg
	 * @return the integer
	 */
	public Integer resolveInteger(String arg) {		 
		if (arg.startsWith("${") && arg.endsWith("}"))
			return getInteger(arg.substring(2, arg.length()-1));
		// A literal that is not a number throws NumberFormatException.
		return Integer.parseInt(arg);
	}

	/**
	 * Resolve string array.
	 *
	 * @param arg the arg
	 * @return the string[]
	 */
	public String[] resolveStringArray(String arg) {
		if (arg.startsWith("${") && arg.endsWith("}"))
			return getStringArray(arg.substring(2, arg.length()-1));
		
		String split[] = arg.split(",");
		// For a literal list, "a, b" becomes ["a", "b"].
		for (int i=0; i < split.length; i++)
			split[i] = split[i].trim();
		return split;
	}
	
	/**
	 * Resolve integer array.
	 *
	 * @param arg the arg
	 * @return the integer[]
	 */
	public Integer[] resolveIntegerArray(String arg) {
		if (arg.startsWith("${") && arg.endsWith("}"))
			return getIntegerArray(arg.substring(2, arg.length()-1));
		
		String split[] = arg.split(",");
		Integer[] array = new Integer[split.length];
		for (int i=0; i < split.length; i++)
			array[i] = Integer.parseInt(split[i].trim());
		return array;
	}
	
	/**
	 * Gets the data.
	 *
	 * @param path the path
	 * @return the data
	 */
	public Object getData(String path) {
		// The lookup order is: objects put by name, then the dotted or plain tree lookup, then
		// defaultData, then the parent chain. An object put under a name hides a tree put under
		// the same name.
		Object obj = objMap.get(path);
		if (obj != null) return obj;
		
		int index = path.indexOf('.');
		
		if (index > 0)
		{
			String preamble = path.substring(0,index);
			String epilogue = path.substring(index+1);
			
			// Only the first dot splits the path. The rest, which may hold more dots, goes to the
			// scope. If the scope yields nothing, the trees under preamble and then preamble_2 are
			// tried.
			Object scope  = getData(preamble);
			if (scope != null)
				obj = getDataInScope(scope, epilogue);
					
			if (obj == null)
			{
				DataTree dt = map.get(preamble);
				if (dt != null) obj = dt.get(epilogue);
			}

			if (obj == null)
			{
				DataTree dt = map.get(preamble + "_2");
				if (dt != null) obj = dt.get(epilogue);
			}			
		}
		else  // path contains no preamble
		{
			obj = map.get(path);
		}
		
		// look for element in default scope
		if (obj == null)
		{
			obj = defaultData.get(path);
		}
		
		// go up the chain
		if (obj == null && parent != null)
		{
			obj = parent.getData(path);
		}
		
		// get underlying data if an item
		if (obj != null && obj instanceof Item) 
			obj = ((Item)obj).getData();
		
		return obj;
	}
	
	/**
	 * Gets the data in scope.
	 *
	 * @param scope the scope
	 * @param path the path
	 * @return the data in scope
	 */
	private Object getDataInScope(Object scope, String path) {
		
		if (scope instanceof DataTree)
		{
			Object obj = ((DataTree)scope).get(path);
			// get underlying data if an item
			if (obj != null && obj instanceof Item) 
				obj = ((Item)obj).getData();
			
			return obj;
		}
		

		// use scope as a resolver
		if (scope instanceof Resolver) 
			return ((Resolver)scope).getData(path);
		
		try {
			// use scope as a bean
			return PropertyUtils.getProperty(scope, path);
		} catch (Exception e) {
			System.err.printf("Cannot access property %s of %s (%s)\n", path, scope.toString(), e.toString());
			return "Invalid property " + path + " in " + scope.toString();
		}
	}
	
	/**
	 * Gets the object.
	 *
	 * @param path the path
	 * @return the object
	 */
	public Object getObject(String path) {
		return objMap.get(path);
	}
	
	/**
	 * Gets the string.
	 *
	 * @param path the path
	 * @return the string
	 */
	public String getString(String path) {
		String format = null;
		// "path;format" applies the format to a Date (date pattern) or a Number (decimal pattern).
		// For example, "price;0.00" with 3.5 gives "3.50". Other types ignore the format.
		int semi = path.indexOf(";");
		if (semi != -1)
		{
			format = path.substring(semi+1);
			path = path.substring(0, semi);
		}
		
		Object obj = getData(path);
		if (obj == null)
			return "";
		else if (obj instanceof String)
			return (String)obj; 
		else if (obj instanceof Date) {
			SimpleDateFormat sdf;
			if (format != null)
				sdf = new SimpleDateFormat(format);
			else 
				sdf = (SimpleDateFormat)(dateformat.clone());
			sdf.setTimeZone(getTimeZone());
			return sdf.format((Date)obj); 
		} else if (obj instanceof Number && format != null) {
			return new DecimalFormat(format).format(obj);
		} else
			return obj.toString();
	}

	/**
	 * Gets the time zone.
	 *
	 * @return the time zone
	 */
	private TimeZone getTimeZone() 
	{
		// "timezone" is looked up through the whole resolver chain. A String is treated as a zone
		// ID.
		Object obj = getData("timezone");
		if (obj == null)
			return defaultTimeZone;
		else if (obj instanceof TimeZone)
			return (TimeZone)obj;
		else 
			return TimeZone.getTimeZone(obj.toString());
	}

	/**
	 * Gets the string array.
	 *
	 * @param path the path
	 * @return the string array
	 */
	public String[] getStringArray(String path) {
		Object obj = getData(path);
		if (obj != null && obj instanceof String[]) 
			return (String[])obj; 

		// hack
		return new String[] { "MISSING: " + path };
	}
	
	/**
	 * Gets the integer array.
	 *
	 * @param path the path
	 * @return the integer array
	 */
	public Integer[] getIntegerArray(String path) {
		Object obj = getData(path);
		if (obj != null && obj instanceof Integer[]) 
			return (Integer[])obj; 

		// hack
		return new Integer[0];
	}	
	
	/**
	 * Gets the boolean.
	 *
	 * @param path the path
	 * @return the boolean
	 */
	public boolean getBoolean(String path) {
		boolean defaultValue = false;
		// "path:default" gives the value used when the path is missing. For example, "show:true"
		// is true when show is absent.
		int colon = path.indexOf(":");
		if (colon > 0)
		{
			defaultValue = Boolean.parseBoolean(path.substring(colon+1));
			path = path.substring(0, colon);
		}
		
		Object obj = getData(path);
		if (obj == null) 
			return defaultValue;
		
		// special cases
		if (obj instanceof Integer && ((Integer)obj) == 0) {
			return false;
		} else if (obj instanceof String) {
			String result = (String)obj;
			if (result.equalsIgnoreCase("no") || result.equalsIgnoreCase("false") || result.equals("0"))
				return false;
			if (result.equals("") || !HtmlUtils.hasContent(result))
				return false;
		} else if (obj instanceof Object[] && ((Object[])obj).length == 0)
			return false;
		else if (obj instanceof Collection<?> && ((Collection<?>)obj).size() == 0)
			return false;

		return (obj instanceof Boolean) ? (Boolean)obj : true;
	}
	
	/**
	 * Gets the integer.
	 *
	 * @param path the path
	 * @return the integer
	 */
	public Integer getInteger(String path) {
		Object obj = getData(path);
		if (obj != null && obj instanceof Number) 
			return ((Number)obj).intValue(); 
		// Missing or non-numeric values give 0. Other numbers are truncated to an int.
		return 0;
	}
}
