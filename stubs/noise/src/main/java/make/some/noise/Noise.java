// Stand-in for the make.some.noise library: only the members Lanridor calls, handing the work to JNoise.
package make.some.noise;

import de.articdive.jnoise.core.api.noisegen.SeededNoiseGenerator;
import de.articdive.jnoise.core.api.pipeline.NoiseSource;
import de.articdive.jnoise.generators.noise_parameters.distance_functions.DistanceFunctionType;
import de.articdive.jnoise.generators.noise_parameters.return_type_functions.ReturnDistanceFunctionType;
import de.articdive.jnoise.generators.noisegen.opensimplex.SuperSimplexNoiseGenerator;
import de.articdive.jnoise.generators.noisegen.perlin.PerlinNoiseGenerator;
import de.articdive.jnoise.generators.noisegen.value.ValueNoiseGenerator;
import de.articdive.jnoise.generators.noisegen.worley.WorleyNoiseGenerator;
import de.articdive.jnoise.modules.octavation.OctavationModule;
import de.articdive.jnoise.modules.octavation.fractal_functions.FractalFunction;
import de.articdive.jnoise.pipeline.JNoise;

/**
 * Noise types: 2 perlin, 5 simplex, 6 cellular, 12 value (3D caves). Types 2, 5 and 12 are
 * fractal (fractal type 0 FBM, 2 ridged). Cellular supports only return type 2 (distance to the
 * nearest point). Every result lies in [-1, 1]. The JNoise pipeline is rebuilt lazily after a
 * setter changes a value.
 */
public class Noise {
    private int seed;
    private float frequency = 0.01f;
    private int octaves = 3;
    private float lacunarity = 2f;
    private float gain = 0.5f;
    private int noiseType = 5;
    private int fractalType = 0;
    private int cellularReturnType = 2;
    private volatile JNoise pipeline;

    public Noise(int seed) {
        this.seed = seed;
    }

    public void setSeed(int seed) { if (this.seed != seed) { this.seed = seed; pipeline = null; } }
    public void setFrequency(float frequency) { this.frequency = frequency; }
    public void setFractalOctaves(int octaves) { if (this.octaves != octaves) { this.octaves = octaves; pipeline = null; } }
    public void setFractalLacunarity(float lacunarity) { if (this.lacunarity != lacunarity) { this.lacunarity = lacunarity; pipeline = null; } }
    public void setFractalGain(float gain) { if (this.gain != gain) { this.gain = gain; pipeline = null; } }

    public void setNoiseType(int noiseType) {
        if (noiseType != 2 && noiseType != 5 && noiseType != 6 && noiseType != 12) {
            throw new IllegalArgumentException("Unsupported noise type " + noiseType);
        }
        if (this.noiseType != noiseType) { this.noiseType = noiseType; pipeline = null; }
    }

    public int getNoiseType() { return noiseType; }

    public void setFractalType(int fractalType) {
        if (fractalType != 0 && fractalType != 2) {
            throw new IllegalArgumentException("Unsupported fractal type " + fractalType);
        }
        if (this.fractalType != fractalType) { this.fractalType = fractalType; pipeline = null; }
    }

    public void setCellularReturnType(int cellularReturnType) {
        if (cellularReturnType != 2) {
            throw new IllegalArgumentException("Unsupported cellular return type " + cellularReturnType);
        }
        this.cellularReturnType = cellularReturnType;
    }

    public int getCellularReturnType() { return cellularReturnType; }

    public float getConfiguredNoise(float x, float y) {
        return (float) pipeline().evaluateNoise(x * (double) frequency, y * (double) frequency);
    }

    public float getConfiguredNoise(float x, float y, float z) {
        double f = frequency;
        return (float) pipeline().evaluateNoise(x * f, y * f, z * f);
    }

    private JNoise pipeline() {
        JNoise p = pipeline;
        if (p == null) {
            p = build();
            pipeline = p;
        }
        return p;
    }

    /**
     * Results come from JNoise generators, so values for a given seed and settings will not match
     * those of the make.some.noise library itself.
     */
    private JNoise build() {
        NoiseSource source;
        if (noiseType == 6) {
            // Euclidean distance to the nearest feature point (about 0..1), mapped to -1..1 below.
            WorleyNoiseGenerator worley = WorleyNoiseGenerator.newBuilder().setSeed(seed)
                    .setDistanceFunction(DistanceFunctionType.EUCLIDEAN)
                    .setReturnDistanceFunction(ReturnDistanceFunctionType.DISTANCE_0).build();
            source = new NoiseSource() {
                public double evaluateNoise(double x) { return worley.evaluateNoise(x) * 2 - 1; }
                public double evaluateNoise(double x, double y) { return worley.evaluateNoise(x, y) * 2 - 1; }
                public double evaluateNoise(double x, double y, double z) { return worley.evaluateNoise(x, y, z) * 2 - 1; }
                public double evaluateNoise(double x, double y, double z, double w) { return worley.evaluateNoise(x, y, z, w) * 2 - 1; }
            };
        } else {
            SeededNoiseGenerator base = switch (noiseType) {
                case 2 -> PerlinNoiseGenerator.newBuilder().setSeed(seed).build();
                case 5 -> SuperSimplexNoiseGenerator.newBuilder().setSeed(seed).build();
                default -> ValueNoiseGenerator.newBuilder().setSeed(seed).build();
            };
            // Ridged (1-|n|)^2 lies in 0..1; the sum is divided by the total octave weight.
            source = OctavationModule.newBuilder().setNoiseSource(base)
                    .setOctaves(Math.max(1, octaves)).setLacunarity(lacunarity).setGain(gain)
                    .setFractalFunction(fractalType == 2 ? FractalFunction.RIDGED_MULTI : FractalFunction.FBM)
                    .setIncrementSeed(true).build();
        }
        return JNoise.newBuilder().setNoiseSource(source).clamp(-1, 1).build();
    }
}
