package emu;

import java.lang.reflect.Proxy;

import javax.sound.sampled.Clip;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Test-only sound card: a mixer whose Clip lines accept any data and play nothing, so MMAPI
 * players (MicroEmulator opens a Java Sound Clip per WAV) work on machines without audio devices.
 */
public final class SilentMixerProvider extends MixerProvider {
	static final Mixer.Info INFO = new Mixer.Info( "silent", "test", "silent mixer", "1" ) {};
	static final Line.Info CLIP = new DataLine.Info( Clip.class, null );
	/** How many times a clip was started, i.e. how many sounds played. */
	public static volatile int starts;

	static Object silent( Class<?> type, Object self ) {
		return Proxy.newProxyInstance( type.getClassLoader(), new Class<?>[] { type }, ( p, m, a ) -> {
			Class<?> r = m.getReturnType();
			switch( m.getName() ) {
			case "getMixerInfo": return INFO;
			case "getLineInfo": return type == Mixer.class ? new Line.Info( Mixer.class ) : CLIP;
			case "getSourceLineInfo": return new Line.Info[] { CLIP };
			case "getTargetLineInfo": return new Line.Info[0];
			case "isLineSupported": return ((Line.Info) a[0]).getLineClass().isAssignableFrom( Clip.class );
			case "getLine": return silent( Clip.class, null );
			case "getSourceLines": case "getTargetLines": return new Line[0];
			case "getControls": return new javax.sound.sampled.Control[0];
			case "getMaxLines": return -1;
			case "start": starts++; return null;
			case "hashCode": return System.identityHashCode( p );
			case "equals": return p == a[0];
			case "toString": return "silent " + type.getSimpleName();
			}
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
		return (Mixer) silent( Mixer.class, null );
	}
}
