package tw.com.pelvivo.domain.models;

/**
 * ESC/POS machine commands that CommandConvert puts in place of the text tokens. LanPort sends
 * them as BIG5, so every char stays below 0x80 and reaches the printer as the same byte.
 */
public class MC {
    public static final String ini = text(EIMC.Init);                 // #ini        ESC @
    public static final String cash = text(EIMC.CASHDRAW);            // #cash       ESC p 0 t1 t2
    public static final String br = text(EIMC.LF);                    // #br         LF
    public static final String cr = text(EIMC.CR);                    // #cr         CR
    public static final String tab = text(EIMC.HT);                   // #ht         HT
    public static final String nextpage = text(EIMC.FF);              // #nextpage   FF
    public static final String cut = text(EIMC.CUTPAPER);             // #cut        GS V 66 0
    public static final String eof = "\u001Bd\u0004" + cut;           // #eof        ESC d 4, cut
    public static final String textAlignLeft = text(EIMC.ALIGNLEFT);
    public static final String textAlignCenter = text(EIMC.ALIGNCENTER);
    public static final String textAlignRight = text(EIMC.ALIGNRIGHT);
    public static final String boldsize = text(EIMC.EMPHSIZE);        // #bold       ESC ! 0x38
    public static final String multiple = "\u001B!\u0030";            // #multiple   ESC ! double
    public static final String single = "\u001B!\u0000";              // #single     ESC ! normal

    static String text(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append((char) b);
        }
        return sb.toString();
    }
}
