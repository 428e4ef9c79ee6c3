/*
 * Serializable row carrier with twelve string slots and two int slots, read and written only
 * through plain getters and setters. Which column goes in which slot depends on the tag and is
 * agreed between the code that writes a file and the code that reads it.
 */
package lorridex.registroserializable;

import java.io.Serializable;

/**
 * One record of a backup or sync file: a tag in reg_string_01 ([CAT], [REC], [OTR]) and the row's
 * columns in the other fields, written one object after another to an ObjectOutputStream.
 */
public class RegistroSerializable implements Serializable {

    /**
     * The fixed serialVersionUID keeps older files readable as long as the fields stay compatible:
     * a renamed field reads back as null or 0, and a field whose type changes makes reading fail.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Java serialization stores each field by its name, so these names are part of the file
     * format.
     */
    private String reg_string_01;
    private String reg_string_02;
    private String reg_string_03;
    private String reg_string_04;
    private String reg_string_05;
    private String reg_string_06;
    private String reg_string_07;
    private String reg_string_08;
    private String reg_string_09;
    private String reg_string_10;
    private String reg_string_11;
    private String reg_string_12;
    /**
     * Int slots that are never set serialize as 0, and string slots as null.
     */
    private int reg_int_01;
    private int reg_int_02;

    /**
     * Each getter returns exactly what its setter stored, null or 0 if nothing was set; no setter
     * checks or converts its value.
     */
    public String getReg_string_01() {
        return reg_string_01;
    }

    public void setReg_string_01(String reg_string_01) {
        this.reg_string_01 = reg_string_01;
    }

    public String getReg_string_02() {
        return reg_string_02;
    }

    public void setReg_string_02(String reg_string_02) {
        this.reg_string_02 = reg_string_02;
    }

    public String getReg_string_03() {
        return reg_string_03;
    }

    public void setReg_string_03(String reg_string_03) {
        this.reg_string_03 = reg_string_03;
    }

    public String getReg_string_04() {
        return reg_string_04;
    }

    public void setReg_string_04(String reg_string_04) {
        this.reg_string_04 = reg_string_04;
    }

    public String getReg_string_05() {
        return reg_string_05;
    }

    public void setReg_string_05(String reg_string_05) {
        this.reg_string_05 = reg_string_05;
    }

    public String getReg_string_06() {
        return reg_string_06;
    }

    public void setReg_string_06(String reg_string_06) {
        this.reg_string_06 = reg_string_06;
    }

    public String getReg_string_07() {
        return reg_string_07;
    }

    public void setReg_string_07(String reg_string_07) {
        this.reg_string_07 = reg_string_07;
    }

    public String getReg_string_08() {
        return reg_string_08;
    }

    public void setReg_string_08(String reg_string_08) {
        this.reg_string_08 = reg_string_08;
    }

    public String getReg_string_09() {
        return reg_string_09;
    }

    public void setReg_string_09(String reg_string_09) {
        this.reg_string_09 = reg_string_09;
    }

    public String getReg_string_10() {
        return reg_string_10;
    }

    public void setReg_string_10(String reg_string_10) {
        this.reg_string_10 = reg_string_10;
    }

    public String getReg_string_11() {
        return reg_string_11;
    }

    public void setReg_string_11(String reg_string_11) {
        this.reg_string_11 = reg_string_11;
    }

    public String getReg_string_12() {
        return reg_string_12;
    }

    public void setReg_string_12(String reg_string_12) {
        this.reg_string_12 = reg_string_12;
    }

    public int getReg_int_01() {
        return reg_int_01;
    }

    public void setReg_int_01(int reg_int_01) {
        this.reg_int_01 = reg_int_01;
    }

    public int getReg_int_02() {
        return reg_int_02;
    }

    public void setReg_int_02(int reg_int_02) {
        this.reg_int_02 = reg_int_02;
    }
}
