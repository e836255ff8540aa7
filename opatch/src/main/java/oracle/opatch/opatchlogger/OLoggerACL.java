/*
 * Lets classes from a fixed set of opatch packages call methods of OLogger by name through
 * reflection, and rejects any other caller with IllegalAccessException. invokeOLogger first checks
 * the caller's package. It then takes parameter types from the runtime classes of the arguments,
 * mapping wrapper classes to primitives, and picks a declared OLogger method of that name whose
 * parameters accept those types. Every failure along the way, including exceptions thrown by the
 * invoked method, comes back as an IllegalAccessException with a message.
 */
package oracle.opatch.opatchlogger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 *  Define a ACL to call method in OLogger.
 */

public class OLoggerACL
{
/**
 * Maps a wrapper class's simple name to its primitive type, so a boxed Integer argument can match
 * an int parameter.
 */
private static final Map<String,Class<?>> primitiveClazz = new HashMap<String,Class<?>>();
private static final String INTEGER = "Integer";
private static final String BYTE = "Byte";
private static final String CHARACTOR = "Character";
private static final String SHORT = "Short";
private static final String LONG = "Long";
private static final String FLOAT = "Float";
private static final String DOUBLE = "Double";
private static final String BOOLEAN = "Boolean";

static{
   primitiveClazz.put(INTEGER, int.class);
   primitiveClazz.put(BYTE, byte.class);
   primitiveClazz.put(CHARACTOR, char.class);
   primitiveClazz.put(SHORT, short.class);
   primitiveClazz.put(LONG, long.class);
   primitiveClazz.put(FLOAT, float.class);
   primitiveClazz.put(DOUBLE, double.class);
   primitiveClazz.put(BOOLEAN, boolean.class);
}

public static Object invokeOLogger(Object caller, String method, Object[] args)
   throws IllegalAccessException
{
      String callerName = caller.getClass().getName();
      String packageName = "";
      // The package is everything before the last dot, so "oracle.opatch.Foo" and the nested
      // "oracle.opatch.A$B" both give "oracle.opatch"; a class in the default package gets an
      // empty name and is rejected.
      if(callerName.lastIndexOf(".") != -1){
         packageName = callerName.substring(0,callerName.lastIndexOf("."));
      }
      if(!packageName.equals("oracle.opatch") 
         && !packageName.equals("oracle.opatch.opatchsdk") 
         && !packageName.equals("oracle.opatch.gi")
         && !packageName.equals("oracle.opatch.opatchutil")){

         throw new IllegalAccessException("Permission denied. "+
            "Access is available only for class in package"+
               " oracle.opatch, oracle.opatch.gi and oracle.opatch.opatchutil");
      }
      try{
         
         Class ologger = Class.forName("oracle.opatch.opatchlogger.OLogger");
         // A null args array is treated as a call with no parameters.
         Class types[] = new Class[0];
         if(args != null){
            types = new Class[args.length];
            for(int i=0; i<args.length; i++){
               types[i] = args[i].getClass();
               String className = types[i].getName();
               // Uses the simple name, so "java.lang.Integer" becomes "Integer" and maps to int;
               // classes with no entry in the map keep their own type.
               className = className.substring(className.lastIndexOf(".")+1);
               Class primitiveClass = primitiveClazz.get(className);
               if(primitiveClass != null){
                  types[i] = primitiveClass;
               }
            }
         }
         Method desiredMethod = null;
         Method[] methods = ologger.getDeclaredMethods();
         for(int i=0; i<methods.length; i++){
            if(methods[i].getName().equals(method)){
               Class[] pTypes = methods[i].getParameterTypes();

               boolean paraApplicable = true;
               if(pTypes.length == types.length){
                  for(int j=0; j<pTypes.length; j++){
                     // isAssignableFrom lets a parameter declared as a supertype, such as Object,
                     // accept a subclass argument; a primitive parameter accepts only that exact
                     // primitive.
                     if(!pTypes[j].isAssignableFrom(types[j])){
                        paraApplicable = false;
                        break;
                     }
                  }
               }
               else{
                  paraApplicable = false;
               }
               // There is no break here, so if several declared methods fit, the last one in
               // getDeclaredMethods order is used, and that order is not specified.
               if(paraApplicable){
                  desiredMethod = methods[i];
               }
            }
         }
         if(desiredMethod == null){
            String argsFomrat = "";
            // Builds the attempted signature for the error message, for example "int
            // ,java.lang.String".
            for(int i=0; i<types.length; i++){
               argsFomrat += types[i].getName();
               if(i != types.length-1){
                  argsFomrat += " ,";
               }
            }
            throw new NoSuchMethodException("The method " + method + "(" + argsFomrat
               +") does not exist in OLogger.");
         }
         // The Class object is passed as the receiver, which Method.invoke ignores only when the
         // target method is static.
         return desiredMethod.invoke(ologger,args);
      }
      catch(SecurityException sx) {
         throw new IllegalAccessException(sx.getMessage());
      }
      catch(NoSuchMethodException nx) {
         throw new IllegalAccessException(nx.getMessage());
      }
      catch(IllegalArgumentException ix) {
         throw new IllegalAccessException(ix.getMessage());
      }
      catch(InvocationTargetException tx){
         String excepMsg = tx.getMessage();
         Throwable targetException = tx;
         // Walks to the deepest cause and reports its message, so the caller sees the underlying
         // failure rather than the reflection wrapper.
         while(targetException.getCause() != null){
            excepMsg = targetException.getCause().getMessage();
            targetException = targetException.getCause();
         }
         throw new IllegalAccessException(excepMsg);
      }
      catch(ClassNotFoundException cx) {
         throw new IllegalAccessException(cx.getMessage());
      }
      catch(Throwable tx) {
         // Any other throwable, such as a runtime failure while building the types, is wrapped
         // with this prefix.
         throw new IllegalAccessException(
            "Exception occurs on OLogger method execution : " + tx.getMessage());    
      }
}
}
