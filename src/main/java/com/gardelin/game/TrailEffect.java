/*
 * Builds a ribbon mesh that trails a moving object: three segments of two vertices each, drawn as
 * one triangle strip inside group. Each updateTrail call moves two local points, startLocal and
 * endLocal, through the given Transform and stores them as the newest segment. Older segments
 * shift one slot back, so the ribbon spans the last three positions. fillTrail collapses every
 * segment onto the current pair and makes the mesh visible, while clear fills them with -1 and
 * makes the next updateTrail reseed its history.
 */
package com.gardelin.game;

import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

import com.gardelin.engine.Component;
import com.gardelin.engine.SceneNode;

public final class TrailEffect {

    /**
     * Number of segments; it sizes every buffer, and the strip has twice this many vertices.
     */
    private short segmentCount = 3;
    /**
     * Holds vertex positions, not strip indices: six shorts per segment, the start point then the
     * end point, with segment 0 newest.
     */
    private short[] indices;
    /**
     * Scratch copies for the transformed points, because Transform.transform overwrites its
     * argument and startLocal and endLocal must stay intact.
     */
    private float[] endPoint = new float[4];
    private float[] startPoint = new float[4];
    public SceneNode group;
    public Mesh mesh;
    private VertexArray positions;
    private VertexArray colors;
    /**
     * Homogeneous points with w = 1, so the transform's translation applies; the start sits 8
     * units along z from the end.
     */
    public float[] startLocal = new float[]{(float)0, (float)0, 8.0F, 1.0F};
    public float[] endLocal = new float[]{(float)0, (float)0, (float)0, 1.0F};
    /**
     * False after construction or clear; while it is false, updateTrail seeds the older segments
     * instead of shifting them.
     */
    private boolean hasHistory = false;

    public TrailEffect() {
        this.indices = this.buildPositions();
        // Three 2-byte components per vertex, so 18 shorts / 3 = 6 vertices.
        this.positions = new VertexArray(this.indices.length / 3, 3, 2);
        this.positions.set(0, this.indices.length / 3, this.indices);
        byte[] colorData = this.buildColors();
        // Colours use three 1-byte components per vertex, matching the position count.
        this.colors = new VertexArray(colorData.length / 3, 3, 1);
        this.colors.set(0, colorData.length / 3, colorData);
        VertexBuffer buffer = new VertexBuffer();
        // Scale 1 and no bias, so the short values are used as they are.
        buffer.setPositions(this.positions, 1.0F, (float[])null);
        buffer.setColors(this.colors);
        // One strip over vertices 0 to 5, so each pair of neighbouring segments forms one quad of
        // the ribbon.
        TriangleStripArray strip = new TriangleStripArray(this.buildStripIndices(), new int[]{this.segmentCount << 1});
        Appearance appearance = new Appearance();
        PolygonMode polygonMode = new PolygonMode();
        polygonMode.setCulling(162);
        appearance.setPolygonMode(polygonMode);
        CompositingMode compositingMode = new CompositingMode();
        compositingMode.setBlending(64);
        appearance.setCompositingMode(compositingMode);
        this.mesh = new Mesh(buffer, strip, appearance);
        // Must follow the creation of colors, which it writes into.
        this.fillColors((byte)-15, (byte)-1, (byte)57);
        // The mesh stays hidden until fillTrail enables it, and draws at half alpha.
        this.group = new Component();
        ((Node)this.mesh).setRenderingEnable(false);
        ((Group)this.group).addChild(this.mesh);
        this.group.flagBits |= 33554432L;
        this.group.flagBits |= 16777216L;
        ((Node)this.mesh).setAlphaFactor(0.5F);
    }

    public final void updateTrail(Transform transform) {
        this.startPoint[0] = this.startLocal[0];
        this.startPoint[1] = this.startLocal[1];
        this.startPoint[2] = this.startLocal[2];
        this.startPoint[3] = this.startLocal[3];
        this.endPoint[0] = this.endLocal[0];
        this.endPoint[1] = this.endLocal[1];
        this.endPoint[2] = this.endLocal[2];
        this.endPoint[3] = this.endLocal[3];
        // Each 4-element vector is multiplied in place.
        transform.transform(this.startPoint);
        transform.transform(this.endPoint);
        float[] start = this.startPoint;
        float[] end = this.endPoint;
        float[] head = start;

        // shift older segments back, or seed them all on the first update
        for(int segment = this.segmentCount - 1; segment > 0; --segment) {
            // Runs from the last segment down so each slot is copied before it is overwritten.
            // With three segments, offset 12 takes offset 6, offset 6 takes offset 0, and offset 0
            // then gets the new pair.
            int offset = segment * 6;
            if (!this.hasHistory) {
                // The float-to-int cast truncates toward zero, so 3.7 becomes 3, and the short
                // cast wraps values outside the short range.
                this.indices[offset] = (short)((int)head[0]);
                this.indices[offset + 1] = (short)((int)head[1]);
                this.indices[offset + 2] = (short)((int)head[2]);
                this.indices[offset + 3] = (short)((int)end[0]);
                this.indices[offset + 4] = (short)((int)end[1]);
                this.indices[offset + 5] = (short)((int)end[2]);
            } else {
                this.indices[offset] = this.indices[offset - 6];
                this.indices[offset + 1] = this.indices[offset - 5];
                this.indices[offset + 2] = this.indices[offset - 4];
                this.indices[offset + 3] = this.indices[offset - 3];
                this.indices[offset + 4] = this.indices[offset - 2];
                this.indices[offset + 5] = this.indices[offset - 1];
            }
        }

        this.indices[0] = (short)((int)head[0]);
        this.indices[1] = (short)((int)head[1]);
        this.indices[2] = (short)((int)head[2]);
        this.indices[3] = (short)((int)end[0]);
        this.indices[4] = (short)((int)end[1]);
        this.indices[5] = (short)((int)end[2]);
        // All six vertices are uploaded after each change.
        this.positions.set(0, this.indices.length / 3, this.indices);
        this.hasHistory = true;
    }

    /**
     * Sets every coordinate to -1 and drops the history; the mesh's visibility is left as it is.
     */
    public final void clear() {
        for(int segment = this.segmentCount - 1; segment >= 0; --segment) {
            int offset = segment * 6;
            this.indices[offset] = -1;
            this.indices[offset + 1] = -1;
            this.indices[offset + 2] = -1;
            this.indices[offset + 3] = -1;
            this.indices[offset + 4] = -1;
            this.indices[offset + 5] = -1;
        }

        this.positions.set(0, this.indices.length / 3, this.indices);
        this.hasHistory = false;
    }

    /**
     * Unlike updateTrail, writes the current pair into every segment, giving a zero-length ribbon,
     * and leaves hasHistory unchanged.
     */
    public final void fillTrail(Transform transform) {
        this.startPoint[0] = this.startLocal[0];
        this.startPoint[1] = this.startLocal[1];
        this.startPoint[2] = this.startLocal[2];
        this.startPoint[3] = this.startLocal[3];
        this.endPoint[0] = this.endLocal[0];
        this.endPoint[1] = this.endLocal[1];
        this.endPoint[2] = this.endLocal[2];
        this.endPoint[3] = this.endLocal[3];
        transform.transform(this.startPoint);
        transform.transform(this.endPoint);

        for(int segment = this.segmentCount - 1; segment >= 0; --segment) {
            int offset = segment * 6;
            this.indices[offset] = (short)((int)this.startPoint[0]);
            this.indices[offset + 1] = (short)((int)this.startPoint[1]);
            this.indices[offset + 2] = (short)((int)this.startPoint[2]);
            this.indices[offset + 3] = (short)((int)this.endPoint[0]);
            this.indices[offset + 4] = (short)((int)this.endPoint[1]);
            this.indices[offset + 5] = (short)((int)this.endPoint[2]);
        }

        this.positions.set(0, this.indices.length / 3, this.indices);
        ((Node)this.mesh).setRenderingEnable(true);
    }

    /**
     * Writes the same three bytes to both vertices of every segment, then uploads them.
     */
    private void fillColors(byte red, byte green, byte blue) {
        byte[] colorData = new byte[this.segmentCount * 6];

        for(int segment = 0; segment < this.segmentCount; ++segment) {
            colorData[segment * 6] = -15;
            colorData[segment * 6 + 1] = -1;
            colorData[segment * 6 + 2] = 57;
            colorData[segment * 6 + 3] = -15;
            colorData[segment * 6 + 4] = -1;
            colorData[segment * 6 + 5] = 57;
        }

        this.colors.set(0, colorData.length / 3, colorData);
    }

    /**
     * Initial layout: segment i lies at x = -2i, with its start vertex at y 2 and its end at y 0;
     * segment 2, for example, is (-4,2,0) and (-4,0,0).
     */
    private short[] buildPositions() {
        short[] data = new short[this.segmentCount * 6];

        for(int segment = 0; segment < this.segmentCount; ++segment) {
            int offset = segment * 6;
            data[offset] = (short)(segment * -2);
            data[offset + 1] = 2;
            data[offset + 2] = 0;
            data[offset + 3] = (short)(segment * -2);
            data[offset + 4] = 0;
            data[offset + 5] = 0;
        }

        return data;
    }

    /**
     * Every component is -1; these values last only until fillColors runs in the constructor.
     */
    private byte[] buildColors() {
        byte[] data = new byte[this.segmentCount * 6];

        for(int segment = 0; segment < this.segmentCount; ++segment) {
            data[segment * 6] = -1;
            data[segment * 6 + 1] = -1;
            data[segment * 6 + 2] = -1;
            data[segment * 6 + 3] = -1;
            data[segment * 6 + 4] = -1;
            data[segment * 6 + 5] = -1;
        }

        return data;
    }

    /**
     * Indices run in order from 0 to 2·segmentCount − 1, which is 0 to 5.
     */
    private int[] buildStripIndices() {
        int[] data = new int[this.segmentCount << 1];

        for(int index = 0; index < data.length; ++index) {
            data[index] = index;
        }

        return data;
    }
}
