package me.fennoto.justauction.model;

import java.util.List;

/** One page of browse results, plus the total match count. */
public record Page<T>(List<T> items, int total) {}
