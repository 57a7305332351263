package tuba.tools.diff;

import android.util.Log;

import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import tuba.tools.file.ByteUtils;

/**
 * Charge of comparing two files and produce differents block that modified
 * one from the other.
 */
public class DiffFinder {

    /**
     * Cursors where the next nextBlock call resumes. Each find method overwrites them.
     */
    private RandomAccessFile origReader;
    private RandomAccessFile modifReader;
    private long origOffset;
    private long modifOffset;

    public DiffFinder(File origFile,File modifFile) throws FileNotFoundException {

        this(new RandomAccessFile(origFile,"r"),new RandomAccessFile(modifFile,"r"));
    }

    public DiffFinder(RandomAccessFile origReader, RandomAccessFile modifReader){

        this.origReader = origReader;
        this.modifReader = modifReader;
    }

    /**
     * Reads both files in lockstep until a pair matches or either file ends. The mismatched run
     * becomes the replacement. Example: "abcd" against "abXd" from offset 2 gives data "X" at 2,
     * and both cursors move to 4.
     */
    public ReplaceBlock findChanged(long origOffset, long modifOffset) throws IOException {

        origReader.seek(origOffset);
        modifReader.seek(modifOffset);

        this.modifOffset = modifOffset;
        this.origOffset = origOffset;

        try {

            int origByte, modifByte;
            origByte = origReader.read();
            modifByte = modifReader.read();

            int size = 0;

            while (origByte != modifByte && origByte != -1 && modifByte != -1) {
                origByte = origReader.read();
                modifByte = modifReader.read();

                size++;
            }

            //no different block have been found.
            if (size == 0) {
                return null;
            } else {

                //retourner le buffer de modification
                modifReader.seek(modifOffset);

                byte buffer[] = new byte[size];
                modifReader.read(buffer);

                // The +1 steps past the matching byte that ended the run. A run that reached the
                // end of either file has no such byte.
                int match = (origByte == modifByte) ? 1 : 0;
                this.origOffset = origOffset + size + match;
                this.modifOffset = modifOffset + size + match;

                return new ReplaceBlock(origOffset,buffer,-1);
            }
        }
        catch(EOFException e){
        }

        return null;
    }

    /**
     * Keeps the original byte fixed and advances the modified file until it reaches that byte. The
     * skipped bytes are the insertion. Example: "ac" against "abc" from 1 gives "b" at 1, with the
     * cursors moving to 2 and 3.
     */
    public AppendBlock findAdded(long origOffset,long modifOffset) throws IOException {

        origReader.seek(origOffset);
        modifReader.seek(modifOffset);

        this.modifOffset = modifOffset;
        this.origOffset = origOffset;

        try {

            int origByte,modifByte;
            origByte = origReader.read();
            modifByte = modifReader.read();

            int size = 0;

            //calculer le nombre d'octet ajouté (permet d'effectuer le mapping entre les deux fichiers)
            while (modifByte != origByte && modifByte != -1){
                //lire l'octet suivant
                modifByte = modifReader.read();
                //incrementer le nombre d'octet entre les deux marqueurs
                size++;
            }

            //no different block have been found.
            if (size == 0) {
                return null;
            } else {

                //retourner le buffer de modification
                modifReader.seek(modifOffset);

                byte buffer[] = new byte[size];
                modifReader.read(buffer);

                this.origOffset = origOffset + 1; //marker only
                this.modifOffset = modifOffset + size + 1;

                return new AppendBlock(origOffset,buffer,-1);
            }
        }
        catch(EOFException e){
        }

        return null;
    }

    /**
     * Mirrors findAdded: keeps the modified byte fixed and advances the original. The removed
     * range runs from origOffset to origOffset + size - 1.
     */
    public RemoveBlock findRemoved(long origOffset, long modifOffset) throws IOException {

        origReader.seek(origOffset);
        modifReader.seek(modifOffset);

        this.modifOffset = modifOffset;
        this.origOffset = origOffset;

        try {

            int modifByte,origByte;
            modifByte = modifReader.read();
            origByte = origReader.read();

            int size = 0;

            //calculer le nombre d'octet supprimé (permet d'effectuer le mapping entre les deux fichiers)
            while (origByte != modifByte && origByte != -1){
                //lire l'octet suivant
                origByte = origReader.read();
                //incrementer le nombre d'octet entre les deux marqueurs
                size++;
            }

            //no different block have been found.
            if (size == 0) {
                return null;
            } else {

                this.origOffset = origOffset + size + 1; //marker only
                this.modifOffset = modifOffset + 1;

                return new RemoveBlock(origOffset,(origOffset + size) - 1,-1);
            }
        }
        catch(EOFException e){
        }

        return null;
    }

    /**
     * Skips the run of equal bytes, then tries all three readings from the same point and keeps
     * the shortest one.
     */
    public Block nextBlock() throws IOException {

        origReader.seek(getOrigOffset());
        modifReader.seek(getModifOffset());

        Log.d("DiffFinder","lastOrigin=" + getOrigOffset());
        Log.d("DiffFinder","lastModif=" + getModifOffset());
        Log.d("DiffFinder","-------------------------------------------");

        /*
         * A partir d'un couple de (origine,alteré), il y a 4 possibilité de modification de fichier.
         * 1) Replace
         * 2) Remove
         * 3) Append
         * 4) No change
         */

        int data1 = origReader.read();
        int data2 = modifReader.read();

        if(data1 < 0 && data2 < 0){
            return null;
        }

        //l'octet actuel est identique à l'autre
        while(data1 == data2 && data1 != -1){

            data1 = origReader.read();
            data2 = modifReader.read();

            //incrémenter l'offset sur les deux fichiers.
            this.origOffset++;
            this.modifOffset++;
        }

        // The equal-run loop advanced both cursors once per matching pair, so these offsets point
        // at the first pair that differs.
        long origStart = getOrigOffset();
        long modifStart = getModifOffset();

        //rechercher quel bloc correspond à quelle modification
        ReplaceBlock replaceBlock = findChanged(origStart,modifStart);

        // Each find call overwrites the cursors, so they are captured after every call and the
        // chosen reading's cursors can be restored below.
        long replaceOrig = getOrigOffset();
        long replaceModif = getModifOffset();

        RemoveBlock removeBlock = findRemoved(origStart,modifStart);

        long removeOrig = getOrigOffset();
        long removeModif = getModifOffset();

        AppendBlock appendBlock = findAdded(origStart,modifStart);

        long appendOrig = getOrigOffset();
        long appendModif = getModifOffset();

        if(replaceBlock == null && removeBlock == null && appendBlock == null){
            return null;
        }

        List<Block> changes = new ArrayList<Block>();

        if(replaceBlock != null){
            changes.add(replaceBlock);
        }
        if(removeBlock != null){
            changes.add(removeBlock);
        }
        if(appendBlock != null){
            changes.add(appendBlock);
        }

        // Shorter blocks sort first. On equal length, a replace block wins.
        Collections.sort(changes, new Comparator<Block>() {
            @Override
            public int compare(Block lhs, Block rhs) {

                //return -1 if lhs is ahead (before rhs).
                //return 1 if rhs is ahead (before lhs).

                if(lhs.getLength() > rhs.getLength()){
                    return 1;
                }
                else if(lhs.getLength() < rhs.getLength()){
                    return  -1;
                }
                else if(lhs instanceof ReplaceBlock){
                    return -1;
                }
                else if(rhs instanceof ReplaceBlock){
                    return 1;
                }

                return 0;
            }
        });

        // The list is never empty here, because the all-null case has already returned.
        Block finalBlock = changes.get(0);

        if(finalBlock instanceof ReplaceBlock){

            //on sait donc que le prochain curseurs ne doit pas se positionner
            //sur l'origine mais sur le current.
            //Exemple :
            //Origin -> abcd
            //Showit -> abef
            //Replac -> abXX
            //Remove -> abX
            //Append -> abXefcd
            this.origOffset = replaceOrig;
            this.modifOffset = replaceModif;
        }
        else if(finalBlock instanceof RemoveBlock){
            //on se positionne donc sur le offset d'origine.
            this.origOffset = removeOrig;
            this.modifOffset = removeModif;
        }
        else if(finalBlock instanceof AppendBlock){
            // Resumes from where the chosen reading resynchronised the two files.
            this.origOffset = appendOrig;
            this.modifOffset = appendModif;
        }

        return finalBlock;
    }

    public long getOrigOffset(){
        return origOffset;
    }

    public long getModifOffset(){
        return modifOffset;
    }

    public void close(){
        ByteUtils.closeQuietly(origReader);
        ByteUtils.closeQuietly(modifReader);
    }
}
