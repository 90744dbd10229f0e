/*
 * Holds per-language term filtering settings and applies them in filter. filter returns null to
 * drop a term, a String[] of single characters to split it, or the term itself to keep it.
 * readSettings and writeSettings handle the same six fields in the same order, so a stream written
 * by one is read back by the other.
 */
package com.lanbera.quest.i18n;

import com.lanbera.quest.config.SettingsStore;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class LanguageSettings implements LanguageModel, SettingsStore{
    /**
     * Starts as an empty string so that writeSettings has a value to write before setLanguage is
     * called.
     */
    private String language="";
    private boolean breakToDbcsChars=false;
    protected boolean indexOnNumber = true;
    protected boolean indexOnCurrency = true;
    /**
     * A value of zero in either length field turns that bound off.
     */
    protected int indexTermMinLength = 0;
    protected int indexTermMaxLength = 0;

    public void setLanguage(String language){
        this.language=language;
    }

    public String getLanguage(){
        return this.language;
    }

    /**
     * term needs at least one char whenever indexOnNumber or indexOnCurrency is false, because
     * charAt(0) is read in those checks.
     */
    public Object filter(String term){

        if(!indexOnNumber){
            if(Character.isDigit(term.charAt(0))) return null;
        }
        
        if(!indexOnCurrency){
            if(Character.getType(term.charAt(0)) == Character.CURRENCY_SYMBOL) return null;
        }
        
        // Split terms starting with a double-byte character into single characters
        if(breakToDbcsChars && term.length() > 1){
            // Only the first char is tested. A three-char term whose first char is above 256
            // becomes three one-char strings. This return comes before the length checks, so a max
            // length of 2 does not drop it.
            if((int)term.charAt(0) > 256){
                char[] chars = term.toCharArray();
                String termList[] = new String[chars.length];
                for(int i =0; i < chars.length; i++) termList[i] = String.valueOf(chars[i]);
                return termList;
            }
        }
        
        // With a min length of 3, "ab" returns null; the bound is inclusive, so "abc" passes.
        if (indexTermMinLength > 0) {
            if (term.length() < indexTermMinLength) {
                return null;
            }
        }
        if (indexTermMaxLength > 0) {
            if (term.length() > indexTermMaxLength) {
                return null;
            }
        }
        
        return term;
        
    }

    /**
     * The read order must match writeSettings field for field; reading in another order would
     * assign bytes to the wrong fields.
     */
    public void readSettings(DataInput in) throws IOException{
        this.setLanguage(in.readUTF());
        breakToDbcsChars = in.readBoolean();
        indexOnNumber = in.readBoolean();
        indexOnCurrency = in.readBoolean();
        indexTermMinLength = in.readInt();
        indexTermMaxLength = in.readInt();
    }

    public void writeSettings(DataOutput out) throws IOException{
        out.writeUTF(language);
        out.writeBoolean(breakToDbcsChars);
        out.writeBoolean(indexOnNumber);
        out.writeBoolean(indexOnCurrency);
        out.writeInt(indexTermMinLength);
        out.writeInt(indexTermMaxLength);
    }

    public boolean isBreakToDbcsChars() {
        return breakToDbcsChars;
    }

    public void setBreakToDbcsChars(boolean breakToDbcsChars) {
        this.breakToDbcsChars = breakToDbcsChars;
    }

    public boolean getIndexOnNumber() {
        return this.indexOnNumber;
    }

    public void setIndexOnNumber(boolean indexNumbers) {
        this.indexOnNumber = indexNumbers;
    }

    public boolean getIndexOnCurrency() {
        return this.indexOnCurrency;
    }

    public void setIndexOnCurrency(boolean indexOnCurrencySymbol) {
        this.indexOnCurrency = indexOnCurrencySymbol;
    }

    /**
     * @return Returns the indexTermMaxLength.
     */
    public int getIndexTermMaxLength() {
        return indexTermMaxLength;
    }
    /**
     * @param indexTermMaxLength The indexTermMaxLength to set.
     */
    public void setIndexTermMaxLength(int indexTermMaxLength) {
        this.indexTermMaxLength = indexTermMaxLength;
    }
    
    /**
     * @return Returns the indexTermMinLength.
     */
    public int getIndexTermMinLength() {
        return indexTermMinLength;
    }

    /**
     * @param indexTermMinLength The indexTermMinLength to set.
     */
    public void setIndexTermMinLength(int indexTermMinLength) {
        this.indexTermMinLength = indexTermMinLength;
    }
    
}
