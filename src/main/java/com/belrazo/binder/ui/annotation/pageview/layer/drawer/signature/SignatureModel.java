/*
 * Persists a signature's stroke color, stroke width and point list in a binary data file, and
 * tracks the path of a PNG image of the rendered signature. The constructor builds every path by
 * plain string concatenation onto the directory prefix and then loads any existing data file at
 * once. savePoints replaces the in-memory points and rewrites the whole file. saveSignatureImage
 * copies an outside image into the tracked path, and getCloneSignatureFile copies that image out
 * under a random name. getPoints hands out the live list, not a copy.
 */
package com.belrazo.binder.ui.annotation.pageview.layer.drawer.signature;

import com.belrazo.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;

import org.apache.commons.io.FileUtils;

public class SignatureModel {
    private static String signatureFileName = "belrazo_signature.data";
    private ArrayList<SignatureBezier.MXSignaturePoint> points = new ArrayList<SignatureBezier.MXSignaturePoint>();
    private int strokeColor = 0;
    private int strokeWidth = 0;

    private String dataFilePath;
    private String filePrefix;
    private String signatureImageFile;

    public SignatureModel(String dir, String id, boolean initials) {
        this.filePrefix = dir;
        this.dataFilePath = dir + signatureFileName;
        // The current millisecond time is part of the image name, so each new instance points at
        // its own image path, which it has not written yet.
        this.signatureImageFile = dir + "_" + id + "_" + System.currentTimeMillis() + (initials ? "_initials.png" : "_sign.png");
        initialize();
    }

    private void initialize() {
        readData();
    }

    /**
     * A failed copy is only logged; callers are not told, and no retry is made.
     */
    private void copyFile(String src, String dst) {
        try {
            FileUtils.copyFile(new File(src), new File(dst));
        } catch (IOException e) {
            Log.e("SignatureModel", "Error when copy file.", e);
        }
    }


    /**
     * The layout is three ints (color, width, count), then for each point two floats, a long and
     * two booleans. That is 12 bytes of header plus 18 bytes per point, so two points give 48
     * bytes. readData must read back in exactly this order. Errors are printed and not rethrown.
     */
    private void writeData() {
        try {
            File dataFile = new File(dataFilePath);
            if (dataFile.exists()) {
                dataFile.delete();
            }
            dataFile.createNewFile();
            FileOutputStream os = new FileOutputStream(dataFile);
            DataOutputStream oos = new DataOutputStream(os);
            oos.writeInt(strokeColor);
            oos.writeInt(strokeWidth);
            oos.writeInt(points.size());
            for (SignatureBezier.MXSignaturePoint p : points) {
                oos.writeFloat(p.x);
                oos.writeFloat(p.y);
                oos.writeLong(p.time);
                oos.writeBoolean(p.isBeginPoint());
                oos.writeBoolean(p.isEndPoint());
            }
            oos.close();
            os.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * A missing file leaves color and width at 0 and points empty.
     */
    private void readData() {
        try {
            File dataFile = new File(dataFilePath);
            if (!dataFile.exists()) {
                return;
            }
            FileInputStream is = new FileInputStream(dataFile);
            DataInputStream ois = new DataInputStream(is);
            try {
                strokeColor = ois.readInt();
                strokeWidth = ois.readInt();
                Integer count = ois.readInt();
                // The clear happens only after the header has been read. A file cut short inside
                // the header therefore leaves the points untouched. A file cut short mid-list
                // keeps the points read so far, because the EOFException below is swallowed.
                points.clear();
                for (int i = 0; i < count; i++) {
                    float x = ois.readFloat();
                    float y = ois.readFloat();
                    long time = ois.readLong();
                    boolean begin = ois.readBoolean();
                    boolean end = ois.readBoolean();
                    SignatureBezier.MXSignaturePoint pnt = new SignatureBezier.MXSignaturePoint(x, y, time, begin, end);
                    points.add(pnt);
                }
            } finally {
                ois.close();
                is.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (EOFException e) {

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void clearAllTags() {
        points.clear();
    }

    /**
     * A null or empty list is ignored. Nothing changes in memory or on disk.
     */
    public void savePoints(ArrayList<SignatureBezier.MXSignaturePoint> signature, int color, int width) {
        if (signature == null || signature.size() == 0) {
            return;
        }
        this.strokeColor = color;
        this.strokeWidth = width;
        points.clear();
        // The list itself is rebuilt, but it holds the caller's point objects.
        points.addAll(signature);
        writeData();
    }

    public ArrayList<SignatureBezier.MXSignaturePoint> getPoints() {
        return points;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public int getStrokeWidth() {
        return strokeWidth;
    }

    public boolean isSignatureImageExist() {
        File file = new File(signatureImageFile);
        return file.exists();
    }

    public String getSignatureImageFile() {
        return signatureImageFile;
    }

    /**
     * The name is returned even if the copy failed.
     */
    public String getCloneSignatureFile() {
        String fileName = filePrefix + UUID.randomUUID() + ".png";
        copyFile(signatureImageFile, fileName);
        return fileName;
    }

    public void saveSignatureImage(String fileName) {
        copyFile(fileName, signatureImageFile);
    }

}
