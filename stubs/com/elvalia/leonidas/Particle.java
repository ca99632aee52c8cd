// Stand-in for the Leonids particle library's Particle (not served here): where one particle is now and how it
// looks (the fields modifiers change), and how it started.
package com.elvalia.leonidas;

public class Particle {
    public float x;
    public float y;
    public float rotation;
    public float scale = 1f;
    public int alpha = 255;

    final float startX;
    final float startY;
    final float speedX;
    final float speedY;
    final float startRotation;

    Particle(float startX, float startY, float speedX, float speedY, float startRotation) {
        this.startX = startX;
        this.startY = startY;
        this.speedX = speedX;
        this.speedY = speedY;
        this.startRotation = startRotation;
    }
}
