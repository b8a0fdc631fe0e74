// Stand-in for a device, the sound card: a Java Sound mixer whose lines take any sound and play
// nothing, for machines without audio devices. MicroEmulator opens a Clip for every WAV sound and
// the JDK's synthesizer a SourceDataLine for MIDI music. Java Sound lists the JDK's own mixer
// providers before this one, so where a sound card exists the real one still plays.
package soundcard;

import java.lang.reflect.Proxy;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.Clip;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

public final class SilentMixerProvider extends MixerProvider {
	static final Mixer.Info INFO = new Mixer.Info( "silent", "stand-in", "silent mixer", "1" ) {};
	static final Line.Info CLIP = new DataLine.Info( Clip.class, null );
	static final Line.Info STREAM = new DataLine.Info( SourceDataLine.class, null );
	/** How many times a clip was started, i.e. how many WAV sounds played. */
	public static volatile int starts;

	static Object silent( final Class<?> type ) {
		// A stream line takes its bytes at the pace of its format, as a sound card would.
		final float[] bytesPerSecond = { 0 };
		return Proxy.newProxyInstance( type.getClassLoader(), new Class<?>[] { type }, ( p, m, a ) -> {
			Class<?> r = m.getReturnType();
			switch( m.getName() ) {
			case "getMixerInfo": return INFO;
			case "getLineInfo": return type == Mixer.class ? new Line.Info( Mixer.class ) : type == Clip.class ? CLIP : STREAM;
			case "getSourceLineInfo": return new Line.Info[] { CLIP, STREAM };
			case "getTargetLineInfo": return new Line.Info[0];
			case "isLineSupported":
				return ((Line.Info) a[0]).getLineClass().isAssignableFrom( Clip.class )
					|| ((Line.Info) a[0]).getLineClass().isAssignableFrom( SourceDataLine.class );
			case "getLine":
				return silent( ((Line.Info) a[0]).getLineClass().isAssignableFrom( Clip.class ) ? Clip.class : SourceDataLine.class );
			case "getSourceLines": case "getTargetLines": return new Line[0];
			case "getControls": return new javax.sound.sampled.Control[0];
			case "getMaxLines": return -1;
			case "open":
				if( a != null && a[0] instanceof AudioFormat ) {
					bytesPerSecond[0] = ((AudioFormat) a[0]).getFrameRate() * ((AudioFormat) a[0]).getFrameSize();
				}
				return null;
			case "write":
				if( bytesPerSecond[0] > 0 ) {
					Thread.sleep( (long) ((Integer) a[2] * 1000 / bytesPerSecond[0]) );
				}
				return a[2];
			case "start":
				if( type == Clip.class ) {
					starts++;
				}
				return null;
			case "hashCode": return System.identityHashCode( p );
			case "equals": return p == a[0];
			case "toString": return "silent " + type.getSimpleName();
			}
			// isOpen and isRunning give false even after open or start, unlike a real Java Sound
			// line.
			if( r == boolean.class ) return Boolean.FALSE;
			if( r == int.class ) return Integer.valueOf( 0 );
			if( r == long.class ) return Long.valueOf( 0 );
			return r == float.class ? (Object) Float.valueOf( 0 ) : null;
		} );
	}

	public Mixer.Info[] getMixerInfo() {
		return new Mixer.Info[] { INFO };
	}

	public Mixer getMixer( Mixer.Info info ) {
		return (Mixer) silent( Mixer.class );
	}
}
