package app.racing;

/**
 * The paint of a car mesh: the texture sheet (a Sprite2 read from a .tex file) and the palette the
 * car is painted with. refresh puts the chosen palette on the sheet.
 */
final class CarSkin {
    Sprite2 texture;
    int paint;

    void setFrame(int paint) {
        this.paint = paint;
    }

    void refresh() {
        if (texture != null) {
            texture.setPalette(paint);
        }
    }
}
