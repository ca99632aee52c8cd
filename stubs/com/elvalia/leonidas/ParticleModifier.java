// Stand-in for the Leonids particle library's ParticleModifier (not served here): changes a particle
// according to its age in milliseconds.
package com.elvalia.leonidas;

public interface ParticleModifier {

    void apply(Particle particle, long milliseconds);
}
