/*
 * Stand-in for org.textdiff.util.diff.DiffHunk, from a list diff library that no registry serves.
 * The diff itself is computed by java-diff-utils (io.github.java-diff-utils).
 */
package org.textdiff.util.diff;

import java.util.ArrayList;
import java.util.List;

import com.github.difflib.DiffUtils;
import com.github.difflib.patch.AbstractDelta;
import com.github.difflib.patch.Chunk;

/**
 * One changed stretch between an old and a new list. Ends are inclusive; an empty side has end -1
 * and its start is the index where the other side's items would go.
 */
public class DiffHunk {

	private final int oldStart;
	private final int oldEnd;
	private final int newStart;
	private final int newEnd;

	private DiffHunk(int oldStart, int oldEnd, int newStart, int newEnd) {
		this.oldStart = oldStart;
		this.oldEnd = oldEnd;
		this.newStart = newStart;
		this.newEnd = newEnd;
	}

	/**
	 * The hunks that turn the old list into the new one, in ascending order, items compared with
	 * equals. For example old [a, b, c] and new [a, x, c] give one hunk: old 1..1, new 1..1.
	 */
	@SuppressWarnings("unchecked")
	public static List<DiffHunk> diff(List<?> oldItems, List<?> newItems) {
		List<DiffHunk> hunks = new ArrayList<>();
		for (AbstractDelta<Object> delta : DiffUtils.diff((List<Object>) oldItems, (List<Object>) newItems).getDeltas()) {
			Chunk<Object> source = delta.getSource();
			Chunk<Object> target = delta.getTarget();
			hunks.add(new DiffHunk(source.getPosition(), source.size() == 0 ? -1 : source.last(), target.getPosition(), target.size() == 0 ? -1 : target.last()));
		}
		return hunks;
	}

	public int getOldStart() {
		return oldStart;
	}

	public int getOldEnd() {
		return oldEnd;
	}

	public int getNewStart() {
		return newStart;
	}

	public int getNewEnd() {
		return newEnd;
	}
}
