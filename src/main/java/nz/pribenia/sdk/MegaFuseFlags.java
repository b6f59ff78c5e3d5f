/*
 * Wraps a native settings object holding a flush delay, an int log level and three nested groups,
 * each returned as a fresh non-owning wrapper. create builds its wrapper with ownership false, so
 * neither delete nor finalize frees that object, while copy's wrapper owns its duplicate. The
 * nested LogLevel class maps named constants to the ints 0 to 3.
 */
package nz.pribenia.sdk;

public class MegaFuseFlags {
  protected transient boolean swigCMemOwn;
  
  private transient long swigCPtr;
  
  protected MegaFuseFlags(long cPtr, boolean cMemoryOwn) {
    this.swigCMemOwn = cMemoryOwn;
    this.swigCPtr = cPtr;
  }
  
  public static MegaFuseFlags create() {
    long l = megaJNI.MegaFuseFlags_create();
    return (l == 0L) ? null : new MegaFuseFlags(l, false);
  }
  
  protected static long getCPtr(MegaFuseFlags flags) { return (flags == null) ? 0L : flags.swigCPtr; }
  
  protected static long swigRelease(MegaFuseFlags flags) {
    if (flags != null) {
      if (!flags.swigCMemOwn)
        throw new RuntimeException("Cannot release ownership as memory is not owned");
      long l = flags.swigCPtr;
      flags.swigCMemOwn = false;
      flags.delete();
      return l;
    } 
    return 0L;
  }
  
  MegaFuseFlags copy() {
    long l = megaJNI.MegaFuseFlags_copy(this.swigCPtr, this);
    return (l == 0L) ? null : new MegaFuseFlags(l, true);
  }
  
  protected synchronized void delete() {
    if (this.swigCPtr != 0L) {
      if (this.swigCMemOwn) {
        this.swigCMemOwn = false;
        megaJNI.delete_MegaFuseFlags(this.swigCPtr);
      } 
      this.swigCPtr = 0L;
    } 
  }
  
  protected void finalize() { delete(); }
  
  public long getFlushDelay() { return megaJNI.MegaFuseFlags_getFlushDelay(this.swigCPtr, this); }
  
  public MegaFuseInodeCacheFlags getInodeCacheFlags() {
    long l = megaJNI.MegaFuseFlags_getInodeCacheFlags(this.swigCPtr, this);
    // Built with ownership false, so dropping this wrapper never frees the nested native object;
    // each call makes a new wrapper.
    return (l == 0L) ? null : new MegaFuseInodeCacheFlags(l, false);
  }
  
  public int getLogLevel() { return megaJNI.MegaFuseFlags_getLogLevel(this.swigCPtr, this); }
  
  public MegaFuseExecutorFlags getMountExecutorFlags() {
    long l = megaJNI.MegaFuseFlags_getMountExecutorFlags(this.swigCPtr, this);
    return (l == 0L) ? null : new MegaFuseExecutorFlags(l, false);
  }
  
  public MegaFuseExecutorFlags getSubsystemExecutorFlags() {
    long l = megaJNI.MegaFuseFlags_getSubsystemExecutorFlags(this.swigCPtr, this);
    return (l == 0L) ? null : new MegaFuseExecutorFlags(l, false);
  }
  
  public void setFlushDelay(long flushDelay) { megaJNI.MegaFuseFlags_setFlushDelay(this.swigCPtr, this, flushDelay); }
  
  public void setLogLevel(int logLevel) { megaJNI.MegaFuseFlags_setLogLevel(this.swigCPtr, this, logLevel); }
  
  public static final class LogLevel {
    public static final LogLevel LOG_LEVEL_ERROR = new LogLevel("LOG_LEVEL_ERROR");
    
    public static final LogLevel LOG_LEVEL_WARNING = new LogLevel("LOG_LEVEL_WARNING");
    
    public static final LogLevel LOG_LEVEL_INFO = new LogLevel("LOG_LEVEL_INFO");
    
    public static final LogLevel LOG_LEVEL_DEBUG = new LogLevel("LOG_LEVEL_DEBUG");
    
    /**
     * The constants are built before swigNext's own initializer runs, so they count up from the
     * field's default 0, giving ERROR 0, WARNING 1, INFO 2 and DEBUG 3. The initializer then sets
     * swigNext back to 0.
     */
    private static LogLevel[] swigValues = { LOG_LEVEL_ERROR, LOG_LEVEL_WARNING, LOG_LEVEL_INFO, LOG_LEVEL_DEBUG };
    
    private static int swigNext = 0;
    
    private final String swigName;
    
    private final int swigValue;
    
    /**
     * Tries the array slot equal to value first, which hits for 0 to 3, then scans every constant.
     * For example, 2 returns LOG_LEVEL_INFO at once, while 7 or -1 finds no match and throws
     * IllegalArgumentException.
     */
    public static LogLevel swigToEnum(int value) {
      if (value < swigValues.length && value >= 0 && (swigValues[value]).swigValue == value)
        return swigValues[value]; 
      for (int i = 0; i < swigValues.length; i++) {
        if ((swigValues[i]).swigValue == value)
          return swigValues[i]; 
      } 
      throw new IllegalArgumentException("No enum " + LogLevel.class + " with value " + value);
    }
    
    private LogLevel(String name) {
      this.swigName = name;
      this.swigValue = swigNext++;
    }
    
    /**
     * An explicit value also moves swigNext to value + 1, so a constant declared after it would
     * continue from there.
     */
    private LogLevel(String name, int value) {
      this.swigName = name;
      this.swigValue = value;
      swigNext = value + 1;
    }
    
    /**
     * Reuses another constant's value, so two names share one int, and the counter resumes after
     * it.
     */
    private LogLevel(String name, LogLevel level) {
      this.swigName = name;
      this.swigValue = level.swigValue;
      swigNext = this.swigValue + 1;
    }
    
    public final int swigValue() { return this.swigValue; }
    
    public String toString() { return this.swigName; }
  }
}
