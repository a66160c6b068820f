/*
 * Stand-in for the game server's economy tables (the server is not part of this project): the rows
 * of economy/economy.csv on the classpath (what the mart, the seller, the currency and donator
 * shops stock and at what price, the bank's amounts, the casino's buttons and symbols, the box and
 * trade-house sizes), each row a kind followed by its numbers; lines starting with # say what the
 * numbers of each kind are.
 */
package com.jalvera.standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class EconomyData {
    private EconomyData() {
    }

    /** The numbers of every row of that kind, in file order. */
    static List<int[]> rows(String kind) {
        List<int[]> rows = new ArrayList<>();
        try (InputStream input = EconomyData.class.getClassLoader().getResourceAsStream("economy/economy.csv");
             BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                String[] cells = line.trim().split(",");
                if (cells[0].equals(kind)) {
                    rows.add(Arrays.stream(cells).skip(1).mapToInt(cell -> Integer.parseInt(cell.trim())).toArray());
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return rows;
    }

    /** The numbers of the one row of that kind. */
    static int[] row(String kind) {
        return rows(kind).get(0);
    }
}
