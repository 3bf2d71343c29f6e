/*
 * Segments text columns of each row by matching them against a term dictionary compiled into an
 * AcdaTrie. loadDict builds the trie from the map returned by loadTermDict, and parseText later
 * uses it for every row, so loadDict must run before any row is processed. Each row is returned
 * widened by one slot per segmented column, holding that column's hits as TermEntity objects.
 */
package org.gardavan.oyez.op.processing.txt.segmenter.segmenter;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.gardavan.algox.trie.acda.AcdaHit;
import org.gardavan.algox.trie.acda.AcdaTrie;
import org.gardavan.algox.trie.acda.AcdaTrieBuilder;
import org.gardavan.base.lang.Pair;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;
import org.gardavan.sengee.op.processing.txt.segmenter.AbstractSegmenter;
import org.gardavan.tripod.TermEntity;
import org.gardavan.tripod.TermEntityImpl;

@OpDefiner(name = "AcdaSegmenter", type = "Processing", version = "1.0", portrait = "", computionFramework = "oyez", inputPorts = @Port(name = "dataIn", flowDataType = "/", option = true), outputPorts = @Port(name = "dataOut", flowDataType = "/", option = true), parameters = "<parameters/>", compoxes = {})
public class AcdaSegmenter extends AbstractSegmenter {
	// Null until loadDict assigns it, and parseText dereferences it without a check.
	protected AcdaTrie acdaTrie;

	public AcdaSegmenter(FlowNodeMetadata operatorMetadata, FlowNode parent, EngineContext engineContext) {
		super(operatorMetadata, parent, engineContext);
	}

	@Override
	protected void loadDict() throws IOException {
		Map<String, Pair<String, String>> termMap = loadTermDict();

		AcdaTrieBuilder<Pair<String, String>> acdaTrieBuilder = new AcdaTrieBuilder<Pair<String, String>>();
		acdaTrie = acdaTrieBuilder.build(termMap);
	}

	@Override
	protected Object[] innerOperate(ColumnSetMetadata columnSetMetadata, int rowIndex, Object[] row) {
		// Original values keep their positions. For a 3-value row and two segmented columns, out
		// has length 5 and the results land in out[3] and out[4].
		Object[] out = new Object[row.length + columns.length];
		System.arraycopy(row, 0, out, 0, row.length);
		// one appended slot per segmented column, left null when the text is null
		int offset = row.length;
		for (int columnIndex : columnIndexes) {
			// A non-String value here throws ClassCastException.
			String data = (String) row[columnIndex];
			if (data != null)
				out[offset] = parseText(data);
			offset++;
		}
		return out;
	}

	@SuppressWarnings("unchecked")
	protected TermEntity[] parseText(String data) {
		List<AcdaHit<Pair<String, String>>> acdaHits = acdaTrie.parseText(data);
		// Text with no hits yields an empty array, not null.
		TermEntity[] termEntities = new TermEntity[acdaHits.size()];
		int index = 0;
		for (AcdaHit<Pair<String, String>> acdaHit : acdaHits) {
			// Entities are numbered from 1 in the order the trie returns the hits, and
			// acdaHit.begin is passed through unchanged.
			TermEntityImpl termEntity = new TermEntityImpl(index + 1, acdaHit.value.getKey(), acdaHit.begin);
			termEntity.setPartOfSpeech(acdaHit.value.getValue());
			termEntities[index++] = termEntity;
		}
		return termEntities;
	}
}
