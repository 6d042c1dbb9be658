/*
 * Captures one stack frame when constructed and renders it as Class#method(File:line).
 */
package jp.dorravel.lib.payment.common;

/**
 * 呼び出し元のソース位置（クラス、メソッド、ファイル、行）
 * depth 0 は SourceInfo を生成したメソッド、1 はその呼び出し元を表す
 */
public class SourceInfo {
	private final StackTraceElement element;

	public SourceInfo(int depth) {
		StackTraceElement[] trace = new Throwable().getStackTrace();
		// Frame 0 of the new Throwable is this constructor, hence the +1. A depth outside the
		// trace leaves element null, which is shown as unknown source.
		int index = depth + 1;
		this.element = (index >= 0 && index < trace.length) ? trace[index] : null;
	}

	public String getDescription() {
		if (element == null) {
			return "(unknown source)";
		}
		return String.format("%s#%s(%s:%d)", element.getClassName(), element.getMethodName(),
				element.getFileName(), element.getLineNumber());
	}
}
