/*
 * Small working replacement for the gallery picker library (not served); see README, stubs/.
 * One photo of MediaStore.Images, by its row id.
 */
package me.gallery.model;

public class Photo {
    private final long id;

    public Photo(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }
}
