/*
 * Reads the session's NLS language and territory over the default server-side connection and maps
 * them to a Java Locale, and offers a debug scan of jar files for classes whose code is not
 * natively compiled. The scan takes class names from each jar, loads each class, skips interfaces
 * and excluded packages, and asks the Oracle runtime for the runtime type of each method and
 * constructor. Classes in which no member reports type 4 are printed in sorted order, and a
 * failure on one class is printed without stopping the scan.
 */
package oracle.ord.media.img;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import oracle.aurora.vm.OracleRuntime;
import oracle.gss.util.NLSLocale;
import oracle.jdbc.OracleDriver;

/**
 *  utilities for image cartridge support
 */
public class ImgDBUtils
{

    /** 
     *  Constructor.  Does nothing.
     */
    public ImgDBUtils() {
    }
    
    // PUBLIC
    
    public static Locale GetLocaleFromNLS() throws SQLException
    {
        String nlsLanguage  = null;
        String nlsTerritory = null;
        NLSLocale nl=null;

        // One statement runs both queries, and running the second query closes the first result
        // set of that statement.
        Statement stmt = (new OracleDriver()).defaultConnection().createStatement();

        // NLS_LANGUAGE
        ResultSet rs = stmt.executeQuery(
          "select value from nls_session_parameters " +
          "where parameter = 'NLS_LANGUAGE'");
        rs.next();
        // Each query selects one column, so getString(1) reads the value on its first row.
        nlsLanguage = rs.getString(1);

        // NLS_TERRITORY
        rs = stmt.executeQuery(
          "select value from nls_session_parameters " +
          "where parameter = 'NLS_TERRITORY'");
        rs.next();
        nlsTerritory = rs.getString(1);

        rs.close();
        stmt.close();

        nl=NLSLocale.getInstance();
        // Turns the pair of Oracle NLS names into a Java Locale.
        return nl.getJavaLocale(nlsLanguage, nlsTerritory);

    } // GetLocaleFromNLS() 
    
    /**
     * Debug method to examine if classes are expected to have been nCOMPed.
     * <br>
     * This method prints the classes that are expected to be nCOMPed but are not detected as such.
     *<br>
     */ 
 
    
    public static void printUnexpectedlyNonNcompedClasses(String jarList)
    {
	
	// Matching is on the exact package name, so a subpackage is excluded only when it is listed
	// itself, as metadata and metadata.img both are.
	HashSet excludePackages = new HashSet();
	
	excludePackages.add("oracle.ord.media.io");
	excludePackages.add("oracle.ord.media.dicom.attr");
	excludePackages.add("oracle.ord.media.dicom.dt");
	excludePackages.add("oracle.ord.media.dicom.engine");
	excludePackages.add("oracle.ord.media.dicom.io");
	excludePackages.add("oracle.ord.media.dicom.mod");
	excludePackages.add("oracle.ord.media.metadata");
	excludePackages.add("oracle.ord.media.metadata.img");
	excludePackages.add("oracle.ord.media.source");
	excludePackages.add("com.sun.media.jai.mlib");
	excludePackages.add("com.sun.media.jai.rmi");
	excludePackages.add("com.sun.media.jai.util");
	excludePackages.add("com.sun.media.jai.widget");
	excludePackages.add("javax.media.jai.remote");
	excludePackages.add("javax.media.jai.widget");
	
	// Sorts the names and drops a class found in more than one jar.
	TreeSet results = new TreeSet();
	
	// Splits on whitespace; an empty list scans no jars and prints nothing.
	StringTokenizer st=new StringTokenizer(jarList);
	while (st.hasMoreTokens())
        {
	    String jarName = st.nextToken();
            for (Iterator it = getJarList(jarName).iterator(); it.hasNext();)
            {
		String className = ((String)it.next());
				
		Class c=null;
		
		try
		{
		    // Loads and initializes the class; any failure goes to the catch below and the scan
		    // moves on.
		    c=Class.forName(className);
		    if( !excludePackages.contains(c.getPackage().getName()) &&
			  !c.isInterface() &&
			!isNcomped(c))
		    {
			results.add(c.getName());
		    }
		}
		catch(Exception e)
		{
		    System.out.println("ERROR PROCESSING: " + className);
		    // c is still null here when loading failed.
		    System.out.println("ERROR(class): " + c);
		    e.printStackTrace();
		}
		
            }
        }
	if (results.size()>0)
	{
	    System.out.println("Classes that are expected to be ncomped but are not:");
	    for (Iterator it=results.iterator();it.hasNext();)
            {
		System.out.println("--" + it.next());
	    }
	}
    }

    /**
     * Determines whether the given class is nCOMPed.
     * <br>
     * This method is used to check if methods in the class are nCOMPed.
     *<br>
     */ 
    
    private static boolean isNcomped(Class c) throws Exception
    {

	// Starts true, so a class with no declared methods and no public constructors counts as
	// compiled and is not reported.
	boolean isNcomped=true;
	
	for (Iterator it = getCodeMembers(c).iterator();it.hasNext();)
        {
	    int jit=-1;
	    Object o = it.next();
	    if(o instanceof java.lang.reflect.Method)
            {
		
		Method m= (Method)o;
		// An abstract method has no code to query, so it is given -1 and counts as not compiled.
		if (isAbstractMethod(m))
                {
		    jit = -1;
		}
		else
                {
		    jit=OracleRuntime.methodRuntimeType(m);
		}
	    }
	    else if(o instanceof Constructor)
            {
		Constructor ctor = (Constructor)o;
		jit=OracleRuntime.methodRuntimeType(ctor);
	    }
	    else
            {
		throw new RuntimeException("unknown code member type");
	    }
	    
	    // runtime type 4 marks natively compiled code
	    if (jit==4)
            {
		// One natively compiled member is enough, and stopping here keeps later members from
		// resetting the result.
		isNcomped=true;
		break;
	    } 
	    else
            {
		// Holds only until a later member reports 4; members with types -1, 1, 4 end true, while
		// -1, 1 end false.
		isNcomped=false;
	    }
	    
        }
	return isNcomped;
    }
    
    private static final Collection getCodeMembers(Class cl)
    {
        Method[] methods = cl.getDeclaredMethods();
        // getDeclaredMethods returns methods of any access, but getConstructors returns only
        // public ones, so non-public constructors are never checked.
        Constructor[] ctors = cl.getConstructors();
        LinkedList list = new LinkedList();
        addArray(list, methods);
        addArray(list, ctors);
        return list;
    }

    /*
     * This method gets the fully qualified names of the
     * class files in a .jar file. This list could be very
     * large.
     */
    private static Set getJarList(String jarName) 
    {

        Set s = new TreeSet();
        try (JarFile jf = new JarFile(jarName))
        {
            for (Enumeration en = jf.entries(); en.hasMoreElements();) 
            {
                JarEntry je = (JarEntry)en.nextElement();

                if (!je.isDirectory()) 
                {

                    String eName = je.getName();
                    if ( eName.endsWith(".class") )
                    {

                        // Strips the suffix and turns path separators into dots, so "a/b/C.class"
                        // becomes "a.b.C" and a nested class keeps its '$'.
                        eName = eName.substring(0,eName.length()-(".class").length());
                        String className = eName.replace('/', '.');
                        s.add(className);
                        
                    }
                }
            }
        } 
        catch(Exception e)
        {
            // An unreadable jar prints a trace and returns the names gathered so far, possibly
            // none; the try block still closes the jar.
            e.printStackTrace();
        }

        return s;
    }

    private static final void addArray(Collection c, Object[] a)
    {
        for (int i = 0; i < a.length; i++)
            c.add(a[i]);
    }
    
    private static final boolean isAbstractMethod(Method method)
    {
        return Modifier.isAbstract(method.getModifiers());
    }
            
} // class
