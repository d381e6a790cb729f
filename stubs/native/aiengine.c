/* Stand-in for the Chivox engine's native library (libaiengine): it only lets System.loadLibrary("aiengine")
   succeed; the engine's calls are answered by the Java stand-in com.chivox.AIEngine in stubs/. */
