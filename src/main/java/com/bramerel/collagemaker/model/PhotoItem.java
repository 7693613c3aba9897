package com.bramerel.collagemaker.model;

/**
 * A photo in the picker grid: its file path and whether it is picked.
 */
public class PhotoItem {

    private String path;
    private boolean selected;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
