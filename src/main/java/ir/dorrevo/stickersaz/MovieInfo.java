/*
 * Decodes the file once with android.graphics.Movie and keeps only its width, height and whether
 * decoding succeeded, so callers read these through the getters without holding the Movie itself.
 */
package ir.dorrevo.stickersaz;

import android.graphics.Movie;

import java.io.IOException;

public class MovieInfo {
    private int width;
    private int height;
    private boolean loaded = false;

    public MovieInfo(String fileName) throws IOException {
        Movie movie = Movie.decodeFile(fileName);
        this.loaded = movie != null;
        // Dimensions stay 0 when the file could not be decoded.
        if (loaded) {
            this.width = movie.width();
            this.height = movie.height();
        }
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    public boolean isLoaded() {
        return loaded;
    }
}
