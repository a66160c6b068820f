/*
 * Maps trainer class names to their sprite numbers and picks one of a class's sprites at random.
 * The table is read on the first fromName call and kept for the rest of the run, so edits to the
 * file are seen only after a restart.
 */
package com.jalvera.game.client.ui.dialogs.editor;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.jalvera.game.client.util.Optional;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVRecord;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A trainer class of the NPC editor and the sprites that fit it, read once from
 * assets/editor/npc_trainer_classes.csv: each row is the class name as npc_speeches.csv writes it,
 * then one or more sprite numbers. Without that file no class is known.
 */
public final class NpcTrainerClass {

    private static final String TRAINER_CLASSES_FILE = "assets/editor/npc_trainer_classes.csv";
    private static Map<String, NpcTrainerClass> trainerClasses;

    private final int[] spriteNumbers;

    private NpcTrainerClass(int[] spriteNumbers) {
        this.spriteNumbers = spriteNumbers;
    }

    /**
     * The name has to match the file's class name exactly, spaces at either end aside.
     */
    public static Optional<NpcTrainerClass> fromName(String name) {
        if (trainerClasses == null) {
            trainerClasses = load(Gdx.files.internal(TRAINER_CLASSES_FILE));
        }
        // A null name throws NullPointerException from trim; an unknown name gives an empty
        // Optional.
        return Optional.ofNullable(trainerClasses.get(name.trim()));
    }

    public int getRandomSpriteNumber() {
        // MathUtils.random(int) includes its upper bound, so length - 1 can give any index from 0
        // to the last; load never stores an empty array.
        return spriteNumbers[MathUtils.random(spriteNumbers.length - 1)];
    }

    static Map<String, NpcTrainerClass> load(FileHandle file) {
        Map<String, NpcTrainerClass> classes = new HashMap<>();
        // A missing file yields an empty table, so every later fromName answers empty rather than
        // failing.
        if (!file.exists()) {
            return classes;
        }
        try (Reader in = file.reader(StandardCharsets.UTF_8.name())) {
            // CSVFormat.EXCEL expects no header, so the first row is read as a class too; e.g.
            // "Hiker, 12, 15,," gives "Hiker" with sprites 12 and 15.
            for (CSVRecord record : CSVFormat.EXCEL.parse(in)) {
                List<Integer> sprites = new ArrayList<>();
                for (int i = 1; i < record.size(); i++) {
                    String value = record.get(i).trim();
                    if (!value.isEmpty()) {
                        // A cell that is not an integer throws NumberFormatException, which the
                        // IOException catch does not stop.
                        sprites.add(Integer.parseInt(value));
                    }
                }
                // A class row without sprites cannot give one, so it is left out.
                if (!sprites.isEmpty()) {
                    // A name that appears on two rows keeps only the later row's sprites.
                    classes.put(record.get(0).trim(), new NpcTrainerClass(sprites.stream().mapToInt(Integer::intValue).toArray()));
                }
            }
        } catch (IOException e) {
            throw new GdxRuntimeException("Could not read " + file.path(), e);
        }
        return classes;
    }
}
