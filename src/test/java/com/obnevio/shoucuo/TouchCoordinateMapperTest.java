package com.obnevio.shoucuo;

import static org.junit.Assert.assertArrayEquals;

import android.view.Surface;

import org.junit.Test;

public class TouchCoordinateMapperTest {
    @Test
    public void mapsAndUnmapsAtRotationZeroAndNinety() {
        assertArrayEquals(new float[] {500f, 1500f}, TouchCoordinateMapper.map(0.25f, 0.5f, 1000, 2000, Surface.ROTATION_90), 0f);
        assertArrayEquals(new float[] {0.25f, 0.5f}, TouchCoordinateMapper.unmap(500f, 1500f, 1000, 2000, Surface.ROTATION_90), 1e-6f);
        assertArrayEquals(new float[] {999f, 0f}, TouchCoordinateMapper.map(1f, -0.5f, 1000, 2000, Surface.ROTATION_0), 0f);
        assertArrayEquals(new float[] {0.25f, 0.75f}, TouchCoordinateMapper.unmap(250f, 1500f, 1000, 2000, Surface.ROTATION_0), 1e-6f);
    }
}
