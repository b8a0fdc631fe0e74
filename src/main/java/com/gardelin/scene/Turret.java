/*
 * Spawns walkers from a pool around the world actor (g.world) over play time. Each tick, update
 * checks the sprite manager and this turret's own limits. It then queues walkers from chaser slots
 * whose target point the world actor has reached, and pool walkers whose accumulated wait passed
 * their lodLevel. Once interval has passed since the last launch, it places the head of the queue
 * by its chaser route or by tryFireAt and launches it. readExtra builds the pool and slots from
 * level data, and onSave and onRestore persist counters and surviving slots in matching order.
 * Walker bit 0x8000000000000L marks a queued walker and 0x8000000000L one routed by a chaser.
 */
package com.gardelin.scene;

import com.gardelin.collision.Collider;
import com.gardelin.engine.Actor;
import com.gardelin.engine.SceneNode;
import com.gardelin.engine.Walker;
import com.gardelin.math.VectorMath;
import com.gardelin.rms.RecordInputStream;
import com.gardelin.rms.RecordOutputStream;
import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

public class Turret extends SceneNode
{
    /**
     * Read first from the level stream by readExtra.
     */
    public int typeId;
    /**
     * Bit mask read by readExtra; bits 0x400 to 0x8000 select which optional values follow in the
     * stream.
     */
    private int spawnFlags;
    private int maxCount = -1;  // -1 = unlimited
    private int capacity = -1;  // -1 = not set
    public int level;
    /**
     * Minimum play time between launches, compared against playTime - timerStart; stays 0 unless
     * flag 0x2000 supplies it.
     */
    private int interval;
    public Vector items;       // spawnable walkers
    public Vector queue;       // walkers waiting to spawn
    /**
     * Walkers launched by this turret, counted by launch and compared against capacity in
     * canSpawn.
     */
    private int activeCount;
    public Vector slots;       // chaser placement slots
    /**
     * Preferred spawn distances from the world actor; tryFireAt raises them to at least 15 and 30.
     */
    private float maxRange;
    private float minRange;
    /**
     * Total launches, compared against maxCount to stop spawning.
     */
    public int spawnedCount;
    /**
     * Set through setListener with code 3.
     */
    public script.runtime.core.api.ScriptFunction exhaustedListener;
    /**
     * Play time of the most recent launch; gates the next launch by interval.
     */
    public long timerStart;
    /**
     * Play time of the last queue refresh; the wait added to pool walkers is measured from it.
     */
    public long lastCheck;

    public Turret()
    {
        new Random();
        maxCount = -1;
        capacity = -1;
        visible = false;
        queue = new Vector();
        slots = new Vector();
        items = new Vector();
    }

    /**
     * Runs one spawning step; each early return leaves the queue and counters untouched for this
     * tick.
     */
    public final void update(GameScreen g, int elapsed)
    {
        // Snapshot taken before lastCheck may be refreshed below, so the drain and interval tests
        // both measure from the previous check.
        long expiredTile = lastCheck;

        if ( items == null )
        {
            return;
        }

        if ( g.sprites.hasCapacity() == false )
        {
            return;
        }

        // stop if max total reached
        if ( maxCount > 0 && spawnedCount >= maxCount )
        {
            return;
        }

        // no capacity, nothing more to do
        if ( !canSpawn() )
        {
            // With capacity full, bit 0x80 on this node is cleared and nothing is queued or
            // launched.
            flagBits &= ~0x80L;
            return;
        }

        // process chaser slots -> promote to pending queue with stored targets
        if ( slots != null )
        {
            SceneNode target = g.world;

            for ( int p = 0; p < slots.size(); p++ )
            {
                Chaser chaser = ( Chaser ) slots.elementAt( p );

                if ( chaser == null )
                {
                    continue;
                }

                boolean inRange = false;
                // The squared XZ distance is compared with a range that readExtra already squared;
                // a range of 10 becomes 100, so an offset of (6, 8) is exactly in range (36 + 64 =
                // 100).
                float dist = VectorMath.distanceSquaredXZ( target.position, chaser.target );

                if ( dist <= chaser.range )
                {
                    // A non-zero state keeps this slot out of the untriggered count used to
                    // reserve capacity below.
                    chaser.state++;
                    inRange = true;
                }

                if ( inRange == true )
                {
                    Walker w = ( Walker ) chaser.owner;

                    // With no named owner, the first pool walker that is hidden and not already
                    // queued is claimed.
                    if ( w == null )
                    {
                        // no specific owner -> grab first available candidate
                        int u;
                        int count = items.size();
                        Walker claimed = null;
                        for ( u = 0; u < count; u++ )
                        {
                            Walker candidate = ( Walker ) items.elementAt( u );

                            if ( candidate.visible == false && ( candidate.flagBits & 0x8000000000000L ) == 0 )
                            {
                                claimed = candidate;
                                break;
                            }
                        }

                        if ( claimed != null )
                        {
                            claimed.flagBits = claimed.flagBits | 0x8000000000L;
                            claimed.route = chaser;
                            queue.addElement( claimed );
                            claimed.flagBits = claimed.flagBits | 0x8000000000000L;
                            // Nulling the slot makes each chaser trigger at most once.
                            slots.setElementAt( null, p );
                        }
                    }
                    else if ( w.visible == false && ( w.groupId <= 0 || w.useCount < w.groupId ) )
                    {
                        // Already queued by the timed path, so only the route is attached; a
                        // walker already routed leaves the slot in place for a later tick.
                        if ( ( w.flagBits & 0x8000000000000L ) != 0 )
                        {
                            if ( ( w.flagBits & 0x8000000000L ) != 0 )
                            {
                                // already tagged for pickup
                                continue;
                            }

                            w.flagBits = w.flagBits | 0x8000000000L;
                            w.route = chaser;
                        }
                        else
                        {
                            w.flagBits = w.flagBits | 0x8000000000L;
                            w.route = chaser;
                            w.flagBits = w.flagBits | 0x8000000000000L;
                            queue.addElement( w );
                        }

                        slots.setElementAt( null, p );
                    }
                }
            }
        }

        // queue walkers whose spawn delay has elapsed, sorted by waiting time
        int v = queue.size();

        // Timed queuing runs only while some pool walkers are not yet queued.
        if ( v < items.size() )
        {
            // Play time since the last refresh, narrowed to int and added to every eligible
            // walker's wait.
            int drain = ( int ) ( g.playTime - expiredTile );
            // Free capacity, or the whole pool size when capacity is unset.
            int vacant = capacity == -1 ? items.size() : capacity - activeCount;
            int chasers = 0;

            // Untriggered slots reserve capacity; with capacity 3, activeCount 1 and two
            // untriggered slots, vacant is 2 and chasers is 2, so no timed walker is queued.
            for ( int p = 0; p < slots.size(); p++ )
            {
                Chaser chaser = ( Chaser ) slots.elementAt( p );
                if ( chaser != null && chaser.state == 0 )
                {
                    chasers++;
                }
            }

            if ( vacant > chasers )
            {
                int sorted;
                int size = queue.size();

                for ( int p = 0; p < items.size(); p++ )
                {
                    Walker pool = ( Walker ) items.elementAt( p );

                    // Skips walkers already shown, already queued, or whose useCount has reached
                    // their groupId limit.
                    if ( pool.visible == true
                        || ( pool.flagBits & 0x8000000000000L ) != 0
                        || ( pool.groupId > 0 && pool.useCount >= pool.groupId ) )
                    {
                        continue;
                    }

                    // lastTime accumulates waiting time; launch resets it to 0.
                    pool.lastTime = pool.lastTime + drain;

                    // lodLevel acts as the wait a walker needs before it can be queued.
                    if ( pool.lastTime < pool.lodLevel )
                    {
                        continue;
                    }

                    pool.flagBits = pool.flagBits | 0x8000000000000L;
                    // Insertion searches only from the queue size at the start of this pass, so
                    // entries queued earlier, including chaser-routed ones, keep their place
                    // ahead.
                    sorted = size;

                    Walker test = null;
                    int ax = 0;
                    int dy = queue.size();
                    if ( dy != 0 )
                    {
                        // Keeps this pass's entries in ascending lastTime; new entries with
                        // lastTime 5 and 9 and a walker with 7 put it before the 9, and ax = -1
                        // marks that it was inserted.
                        for ( ax = sorted; ax < dy; ax++ )
                        {
                            test = ( Walker ) queue.elementAt( ax );
                            if ( test.lastTime > pool.lastTime )
                            {
                                queue.insertElementAt( pool, ax );
                                ax = -1;
                                break;
                            }
                        }
                    }

                    // No larger lastTime was found, or the queue was empty, so the walker goes to
                    // the end.
                    if ( ax != -1 )
                    {
                        queue.addElement( pool );
                    }
                }
            }
        }

        // lastCheck moves forward only once more than interval has passed since the previous
        // check.
        if ( ( g.playTime - expiredTile ) > interval )
        {
            v = queue.size();
            lastCheck = g.playTime;
        }

        // With interval left at 0, this gate passes on every tick.
        if ( ( g.playTime - timerStart ) < interval )
        {
            return;
        }

        // fire at next picked walker
        if ( ( v = queue.size() ) > 0 )
        {
            Walker walker = ( Walker ) queue.elementAt( 0 );

            // A routed walker is positioned by its chaser and its route is cleared before launch.
            if ( ( ( walker.flagBits & 0x8000000000L ) != 0 ) && ( walker.route != null ) )
            {
                walker.route.chase( g, walker );
                queue.removeElementAt( 0 );
                walker.route = null;
                launch( g, walker );
            }
            else if ( tryFireAt( g, walker ) )
            {
                queue.removeElementAt( 0 );
                launch( g, walker );
            }
        }

        // Reaching maxCount through this launch clears bit 0x80, as the capacity check above does.
        if ( maxCount > 0 && spawnedCount >= maxCount )
        {
            flagBits &= ~0x80L;
        }
    }

    // places the walker along the rotated heading of hero, first at the far then at the near distance,
    // where a collider is found; skipped if the direction is already blocked
    private boolean tryDirection( GameScreen g, Walker walker, Walker hero, float angle, float near, float far, int direction, int blocked )
    {
        boolean placed = false;

        // A direction whose bit is in the blocked mask is not tried at all.
        if ( ( direction & blocked ) != 0 )
        {
            return placed;
        }

        // Turns the hero heading about the up axis by angle; the far distance is tried first, so a
        // walker lands as far out as the region allows.
        VectorMath.rotateAroundPoint( VectorMath.tmpVecA, hero.heading, Walker.UP_AXIS, angle );
        VectorMath.scale( VectorMath.tmpVecA, far, VectorMath.tmpVecB );
        VectorMath.addXZ( VectorMath.tmpVecB, hero.position, VectorMath.tmpVecB );
        // A non-null region at the point is what makes the position acceptable.
        Collider farRegion = g.sprites.findRegionAt( VectorMath.tmpVecB[0], VectorMath.tmpVecB[1], VectorMath.tmpVecB[2] );

        if ( farRegion != null )
        {
            walker.setPosition( VectorMath.tmpVecB );
            placed = true;
        }

        if ( placed == false )
        {
            VectorMath.scale( VectorMath.tmpVecA, near, VectorMath.tmpVecB );
            VectorMath.addXZ( VectorMath.tmpVecB, hero.position, VectorMath.tmpVecB );
            Collider nearRegion = g.sprites.findRegionAt( VectorMath.tmpVecB[0], VectorMath.tmpVecB[1], VectorMath.tmpVecB[2] );

            if ( nearRegion != null )
            {
                walker.setPosition( VectorMath.tmpVecB );
                placed = true;
            }
        }

        return placed;
    }

    /**
     * Picks a spawn spot around the hero across twelve direction bits at 30-step angles: 1 = 0, 2
     * = 30, 4 = 60 up to 2048 = 330. The front sector comes first, then the two sides in random
     * order, then the back. Each sector offers one random direction, and the first placement
     * returns true.
     */
    public final boolean tryFireAt( GameScreen g, Walker walker )
    {
        int index = 0;
        boolean success = false;
        Actor hero = g.world;
        float minR = minRange;
        float maxR = maxRange;
        // The sum of both sensor radii is added to each range so distances are measured between
        // edges; minRange 0, maxRange 50 and radii 4 and 3 give minR 22 and maxR 57.
        float contactRadius = hero.sensor.radius;
        int firing;
        firing = 0;

        if ( minR < 15 )
        {
            minR = 15;
        }

        if ( maxR < 30 )
        {
            maxR = 30;
        }

        contactRadius += walker.sensor.radius;

        minR += contactRadius;

        success = false;

        maxR += contactRadius;

        // Blocked directions from static geometry and from actors are merged into one mask.
        index = g.sprites.collisionMaskStatic( hero );
        firing = g.sprites.collisionMaskActors( hero );
        index |= firing;

        // 2051 is 1 | 2 | 2048, the three front directions; the sector is skipped only when all
        // three are blocked, otherwise one random pick may still be a blocked bit and fail in
        // tryDirection.
        if ( ( index & 2051 ) != 2051 )
        {
            float heat = 0;
            firing = 2;

            switch ( VectorMath.random.nextInt( 3 ) )
            {
            case 0:
                heat = 30;
                firing = 2;
                break;
            case 1:
                heat = 330;
                firing = 2048;
                break;
            default:
                heat = 0;
                firing = 1;
            }

            success = tryDirection( g, walker, hero, heat, minR, maxR, firing, index );

            if ( success == true )
            {
                return success;
            }
        }

        // random 50/50 order: 60-120 degree sector first or 240-300 degree sector first
        if ( VectorMath.random.nextInt( 2 ) == 0 )
        {
            // 60-120 degrees
            if ( ( index & ( 4 | 8 | 16 ) ) != ( 4 | 8 | 16 ) )
            {
                float heat = 0;
                firing = 4;

                switch ( VectorMath.random.nextInt( 3 ) )
                {
                case 0:
                    heat = 60;
                    firing = 4;
                    break;
                case 1:
                    heat = 90;
                    firing = 8;
                    break;
                default:
                    heat = 120;
                    firing = 16;
                }

                success = tryDirection( g, walker, hero, heat, minR, maxR, firing, index );

                if ( success == true )
                {
                    return success;
                }
            }

            // 240-300 degrees
            if ( ( index & ( 256 | 512 | 1024 ) ) != ( 256 | 512 | 1024 ) )
            {
                float heat = 0;
                firing = 1024;

                switch ( VectorMath.random.nextInt( 3 ) )
                {
                case 0:
                    heat = 300;
                    firing = 1024;
                    break;
                case 1:
                    heat = 270;
                    firing = 512;
                    break;
                default:
                    heat = 240;
                    firing = 256;
                }

                success = tryDirection( g, walker, hero, heat, minR, maxR, firing, index );

                if ( success == true )
                {
                    return success;
                }
            }
        }
        else
        {
            // 240-300 degrees
            if ( ( index & ( 256 | 512 | 1024 ) ) != ( 256 | 512 | 1024 ) )
            {
                float heat = 0;
                firing = 1024;

                switch ( VectorMath.random.nextInt( 3 ) )
                {
                case 0:
                    heat = 300;
                    firing = 1024;
                    break;
                case 1:
                    heat = 270;
                    firing = 512;
                    break;
                default:
                    heat = 240;
                    firing = 256;
                }

                success = tryDirection( g, walker, hero, heat, minR, maxR, firing, index );

                if ( success == true )
                {
                    return success;
                }
            }

            // 60-120 degrees
            if ( ( index & ( 4 | 8 | 16 ) ) != ( 4 | 8 | 16 ) )
            {
                float heat = 0;
                firing = 4;

                switch ( VectorMath.random.nextInt( 3 ) )
                {
                case 0:
                    heat = 60;
                    firing = 4;
                    break;
                case 1:
                    heat = 90;
                    firing = 8;
                    break;
                default:
                    heat = 120;
                    firing = 16;
                }

                success = tryDirection( g, walker, hero, heat, minR, maxR, firing, index );

                if ( success == true )
                {
                    return success;
                }
            }
        }

        // back
        if ( ( index & ( 32 | 64 | 128 ) ) != ( 32 | 64 | 128 ) )
        {
            float heat = 0;
            firing = 64;

            switch ( VectorMath.random.nextInt( 3 ) )
            {
            case 0:
                heat = 180;
                firing = 64;
                break;
            case 1:
                heat = 150;
                firing = 32;
                break;
            default:
                heat = 210;
                firing = 128;
            }

            success = tryDirection( g, walker, hero, heat, minR, maxR, firing, index );

            if ( success == true )
            {
                return success;
            }
        }

        // False when every sector failed; the walker's position is then left as it was.
        return success;
    }

    /**
     * Order matters: active is checked after activate and fireArrive have run, to choose between
     * adding the walker to the sprite manager and only counting it there.
     */
    private void launch( GameScreen g, Walker walker )
    {
        walker.spawner = this;
        walker.activate();
        walker.fireArrive();

        if ( walker.active == false )
        {
            g.sprites.addObject( walker );
        }
        else
        {
            g.sprites.activeCount++;
        }

        spawnedCount++;
        activeCount++;
        // Resets the wait so the walker needs a full lodLevel again before it is queued next time.
        walker.lastTime = 0;
        // Restarts the interval gate in update.
        timerStart = g.playTime;
    }

    /**
     * True when capacity is unset or activeCount is below it; capacity 2 with activeCount 2 gives
     * false.
     */
    public final boolean canSpawn()
    {
        // check capacity only (spawn limit handled in update via spawnedCount vs maxCount)
        if ( capacity == -1 )
        {
            return true;
        }

        if ( activeCount >= capacity )
        {
            return false;
        }

        return true;
    }

    /**
     * Reads in a fixed order: typeId, flags, then optional maxCount, capacity, level, interval,
     * maxRange and minRange by their bits, then the pool and the slots. The read order, not the
     * bit order, must match the data.
     */
    public final void readExtra( DataInputStream in )
    {
        SceneNodeLoader array = SceneLoader.currentLayer;
        int length = 0;
        Chaser item = null;
        int member = 0;
        byte b = 0;
        int params = 0;
        String mesh = null;

        try
        {
            typeId = in.readInt();
            params = in.readInt();
            spawnFlags = params;

            if ( ( spawnFlags & 0x4000 ) != 0 )
            {
                maxCount = in.readInt();
            }

            if ( ( spawnFlags & 0x8000 ) != 0 )
            {
                capacity = in.readInt();
            }

            if ( ( spawnFlags & 0x1000 ) != 0 )
            {
                level = in.readInt();
            }

            if ( ( spawnFlags & 0x2000 ) != 0 )
            {
                interval = in.readInt();
            }

            if ( ( spawnFlags & 0x400 ) != 0 )
            {
                maxRange = in.readFloat();
            }

            if ( ( spawnFlags & 0x800 ) != 0 )
            {
                minRange = in.readFloat();
            }

            length = in.readInt();

            if ( length > 0 )
            {
                for ( int child = 0; child < length; child++ )
                {
                    // Java bytes are signed, so only indexes 1 to 127 are used; 0 and values read
                    // as negative add nothing.
                    b = in.readByte();

                    if ( b > 0 )
                    {
                        mesh = array.nameAt( b );
                        items.addElement( mesh );
                    }
                }
            }

            member = in.readInt();

            if ( member > 0 )
            {
                for ( int child = 0; child < member; child++ )
                {
                    item = new Chaser( this );
                    slots.addElement( item );
                    params = in.readInt();
                    item.target[0] = in.readFloat();
                    item.target[1] = in.readFloat();
                    item.target[2] = in.readFloat();
                    item.speed = in.readFloat();
                    item.range = in.readFloat();
                    // Stored squared to match the squared distance in update.
                    item.range *= item.range;
                    b = in.readByte();

                    if ( b > 0 )
                    {
                        mesh = array.nameAt( b );
                        item.owner = mesh;
                    }
                }
            }
        }
        catch (Throwable throwable)
        {
            // Checked I/O failures leave as the original throwable without a throws clause.
            throw sneakyThrow( throwable );
        }
    }

    public final void onUpdate( GameScreen g )
    {
    }

    /**
     * Code 3 is kept here; every other code goes to the base node.
     */
    public final void setListener( int code, Object o )
    {
        if ( code == 3 )
        {
            exhaustedListener = ( script.runtime.core.api.ScriptFunction ) o;

            return;
        }

        super.setListener( code, o );
    }

    /**
     * After the base notification, every pool walker with bit 0x100000000L is placed by the slot
     * naming it or by tryFireAt and launched at once. This skips the queue, the interval and the
     * capacity checks, and launch runs even if placement failed.
     */
    public final void notifyListener()
    {
        super.notifyListener();

        for ( int p = 0; p < items.size(); p++ )
        {
            Walker walker = ( Walker ) items.elementAt( p );

            if ( ( walker.flagBits & 0x100000000L ) == 0 )
            {
                continue;
            }

            Chaser owner = null;

            if ( slots != null )
            {
                for ( int j = 0; j < slots.size(); j++ )
                {
                    Chaser chaser = ( Chaser ) slots.elementAt( j );

                    if ( chaser != null && chaser.owner == walker )
                    {
                        owner = chaser;

                        break;
                    }
                }
            }

            if ( owner != null )
            {
                owner.chase( GameScreen.instance, walker );
            }
            else
            {
                tryFireAt( GameScreen.instance, walker );
            }

            launch( GameScreen.instance, walker );
        }
    }

    /**
     * Mirrors onSave exactly: activeCount only when capacity is positive, then one int per pool
     * walker, then the slot bitmask. Items and slots must already hold the counts readExtra
     * loaded.
     */
    public final void onRestore( RecordInputStream in )
    {
        Walker walker = null;
        int count = 0;
        int size = 0;
        int e = 0;
        int array = 0;
        int rest = 0;
        int p = 0;

        if ( capacity > 0 )
        {
            activeCount = RecordInputStream.readInt();
        }

        for ( int child = 0; child < items.size(); child++ )
        {
            walker = ( Walker ) items.elementAt( child );
            walker.useCount = RecordInputStream.readInt();

            // A walker at its group limit gets bit 0x10000000000000L.
            if ( walker.groupId > 0 && walker.useCount >= walker.groupId )
            {
                walker.flagBits = walker.flagBits | 0x10000000000000L;
            }
        }

        size = slots.size();
        // Full 32-bit words first; 40 slots give one full word and a remainder of 8 read from a
        // second int.
        count = size >> 5;

        for ( int x = 0; x < count; x++ )
        {
            array = RecordInputStream.readInt();

            for ( e = 0; e < 32; e++ )
            {
                // A clear bit means the slot was already used when saved, so it is nulled; set
                // bits leave the loaded slot.
                if ( ( ( array >> e ) & 1 ) == 0 )
                {
                    slots.setElementAt( null, p );
                }

                p++;
            }
        }

        rest = size & 31;

        if ( rest > 0 )
        {
            array = RecordInputStream.readInt();

            for ( int x = 0; x < rest; x++ )
            {
                if ( ( ( array >> x ) & 1 ) == 0 )
                {
                    slots.setElementAt( null, p );
                }

                p++;
            }
        }
    }

    /**
     * Writes exactly what onRestore reads, in the same order and only under the same capacity
     * condition.
     */
    public final void onSave( RecordOutputStream out )
    {
        int p = 0;
        SceneNode array = null;
        int count = 0;
        Walker walker = null;
        int b = 0;
        int result = 0;
        int child = 0;

        try
        {
            if ( capacity > 0 )
            {
                // Walkers currently shown by this turret are subtracted, so activeCount 3 with 2
                // visible writes 1.
                count = activeCount;

                for ( p = 0; p < items.size(); p++ )
                {
                    array = ( SceneNode ) items.elementAt( p );

                    if ( array.visible == true && array.spawner == this )
                    {
                        count--;
                    }
                }

                out.writeInt( count );
            }

            for ( p = 0; p < items.size(); p++ )
            {
                walker = ( Walker ) items.elementAt( p );

                // Visible walkers are saved with one use less, matching the activeCount adjustment
                // above.
                if ( walker.visible == true )
                {
                    out.writeInt( walker.useCount - 1 );
                }
                else
                {
                    out.writeInt( walker.useCount );
                }
            }

            // one bit per slot, set while the slot is still present
            count = slots.size();
            b = count >> 5;
            child = 0;

            for ( int x = 0; x < b; x++ )
            {
                result = 0;

                for ( int e = 0; e < 32; e++ )
                {
                    // Bit e of a word is set while that slot is still present.
                    if ( slots.elementAt( child++ ) != null )
                    {
                        result |= 1 << e;
                    }
                }

                out.writeInt( result );
            }

            b = count & 31;
            result = 0;

            for ( int x = 0; x < b; x++ )
            {
                if ( slots.elementAt( child++ ) != null )
                {
                    result |= 1 << x;
                }
            }

            // The partial word is written only when slots do not fill whole words, matching rest >
            // 0 in onRestore.
            if ( b > 0 )
            {
                out.writeInt( result );
            }
        }
        catch (Throwable throwable)
        {
            throw sneakyThrow( throwable );
        }
    }

    // rethrows any throwable, including checked ones, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow( Throwable thrown ) throws T
    {
        // The cast is erased at runtime, so the throwable propagates unchanged; the
        // RuntimeException return type lets callers write throw to end the path for the compiler.
        throw ( T ) thrown;
    }
}
