/*
 * Tallies how often each code occurs across finished item tasks and keeps up to ten sample
 * description strings per code, then writes both into a group result JSON object. append fills the
 * shared cntMap and filesMap from one task, and appendResult reads them back. Codes of 100 and up
 * are treated as HTTP codes and smaller ones as return codes.
 */
package com.dev.downloader.model;

import com.dev.downloader.constant.ErrorState;
import com.dev.downloader.task.ItemTask;
import com.dev.downloader.task.SplitItemTask;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class RtHttpCodeRecordInfo
{
	/**
	 * Cap on sample strings per code; later samples for a full code are dropped, but appendCnt
	 * still counts them.
	 */
	private static final int FILES_MAX_CNT = 10;
	public final HashMap<Integer, Integer> cntMap = new HashMap<>();
	public final HashMap<Integer, List<String>> filesMap = new HashMap<>();

	public RtHttpCodeRecordInfo()
	{
	}

	/**
	 * putAll copies only map entries, so the List values in filesMap are shared with ref. A later
	 * append under an existing code shows up in both objects.
	 */
	public RtHttpCodeRecordInfo(RtHttpCodeRecordInfo ref)
	{
		this();
		cntMap.putAll(ref.cntMap);
		filesMap.putAll(ref.filesMap);
	}

	/**
	 * Records the task's HTTP code first, then its finish code, each as a count plus one sample
	 * string.
	 */
	public void append(ItemTask task)
	{
		short httpCode = task.httpCode;

		// The HTTP part is skipped entirely when the code is 999.
		if (999 != httpCode)
		{
			// With split subtasks, each subtask's code is counted instead of the parent's, yet the
			// sample is filed under the parent's code. For example, parent 206 with subtasks 200
			// and 206 counts 200 once and 206 once, with the sample under 206.
			if (null == task.tasks || task.tasks.length <= 0)
			{
				appendCnt(httpCode);
			} else
			{
				for (SplitItemTask splitTask : task.tasks)
				{
					appendCnt(splitTask.httpCode);
				}
			}
			appendFileRecord(httpCode, getHttpCodeContent(task));
		}

		short code = task.finishState.code;

		// A cancelled task is counted under 12, and the Ready code is folded into Success's code.
		if (ErrorState.Cancel == task.finishState)
		{
			code = 12;
		}
		if (ErrorState.Ready.code == code)
		{
			code = ErrorState.Success.code;
		}
		// Tasks in state -100 or -1 record no finish code at all.
		if (-100 != task.state && -1 != task.state)
		{
			appendCnt(code);
			appendFileRecord(code, getRtCodeContent(task));
		}
	}

	/**
	 * Counts go into "retcode_num" and "httpcode_num", keyed by the code as a string. Sample lists
	 * are written only for HTTP codes of 300 and up and for non-zero return codes, so 100–299 and
	 * return code 0 get counts but no file list. For example, cntMap {0:5, 404:2} gives {"0":5},
	 * {"404":2} and "httpcode_404_files".
	 */
	public void appendResult(JSONObject jThisGroupResObj)
	{
		try
		{
			JSONObject jthisRetCodeNum = new JSONObject();
			JSONObject jthisHttpCodeNum = new JSONObject();
			for (Map.Entry<Integer, Integer> entry : cntMap.entrySet())
			{
				int code = entry.getKey();
				int cnt = entry.getValue();
				if (100 <= code)
				{
					jthisHttpCodeNum.putOpt("" + code, cnt);
				} else
				{
					jthisRetCodeNum.putOpt("" + code, cnt);
				}
			}
			jThisGroupResObj.putOpt("retcode_num", jthisRetCodeNum);
			jThisGroupResObj.putOpt("httpcode_num", jthisHttpCodeNum);
			for (Map.Entry<Integer, List<String>> entry : filesMap.entrySet())
			{
				JSONArray jthisFiles = new JSONArray();
				int code = entry.getKey();
				for (String value : entry.getValue())
				{
					jthisFiles.put(value);
				}

				if (100 <= code)
				{
					if (300 <= code)
					{
						jThisGroupResObj.putOpt("httpcode_" + code + "_files", jthisFiles);
					}
				} else if (0 != code)
				{
					jThisGroupResObj.putOpt("retcode_" + code + "_files", jthisFiles);
				}
			}
		} catch (Exception e)
		{
		}
	}

	private void appendCnt(int code)
	{
		Integer cnt = cntMap.get(code);

		if (null == cnt)
		{
			cntMap.put(code, 1);
		} else
		{
			cntMap.put(code, cnt + 1);
		}
	}

	/**
	 * Builds "[url#first#last#size#hash#cachedHash#length", then exMsg with no separator, then
	 * "]". For example, url u, first 0, last -1, size 10, hash h and no cached hashes give
	 * "[u#0##10#h##" plus exMsg plus "]".
	 */
	private String getRtCodeContent(ItemTask task)
	{
		DownFile downFile = task.downFile;
		StringBuilder content = new StringBuilder();
		String cachedOrgHash = null;
		long cachedFileLength = -1L;

		content.append("[").append(downFile.targeturl);
		content.append("#");
		if (0 <= downFile.first)
		{
			content.append(downFile.first);
		}
		content.append("#");
		// last is written only when positive and beyond first, so an open range leaves the field
		// empty.
		if (0 < downFile.last && downFile.last > downFile.first)
		{
			content.append(downFile.last);
		}
		content.append("#").append(downFile.size());
		content.append("#").append(downFile.hash);
		content.append("#");
		// The download hash is preferred, with its length taken from cachedTmpLength when
		// positive, otherwise tmpFileLength(). With only the original hash, the length comes from
		// fmFileLength(). A negative length is written as empty.
		if (null == downFile.cachedLocalDlHash)
		{
			cachedOrgHash = downFile.cachedLocalOgHash;
		} else
		{
			cachedOrgHash = downFile.cachedLocalDlHash;
			if (downFile.cachedTmpLength > 0)
			{
				cachedFileLength = downFile.cachedTmpLength;
			} else
			{
				cachedFileLength = downFile.tmpFileLength();
			}
		}
		if (null != cachedOrgHash)
		{
			if (cachedFileLength < 0)
			{
				cachedFileLength = downFile.fmFileLength();
			}
			content.append(cachedOrgHash);
		}
		content.append("#").append((cachedFileLength >= 0 ? cachedFileLength : "")).append(task.exMsg.toString());
		content.append("]");

		return content.toString();
	}

	/**
	 * Produces "[url#ip#start#end]" from a range string shaped like "[a-b]". For example,
	 * "[0-1023]" gives "[u#ip#0#1023]", and "[]" gives empty start and end. range must be non-null
	 * and at least two characters long.
	 */
	private String getHttpCodeContent(ItemTask task)
	{
		DownFile downFile = task.downFile;
		StringBuilder content = new StringBuilder();
		String pickedIp = task.pickIp;

		content.append("[").append(downFile.targeturl);
		content.append("#");
		content.append(pickedIp);
		content.append("#");
		String orgRangeRecord = task.range;
		if ("[]".equals(orgRangeRecord))
		{
			content.append("#");
		} else
		{
			orgRangeRecord = orgRangeRecord.substring(1, orgRangeRecord.length() - 1);
			content.append(orgRangeRecord.replace("-", "#"));
		}
		content.append("]");

		return content.toString();
	}

	/**
	 * Creates the list for a new code on first use, then appends only while under FILES_MAX_CNT.
	 */
	private void appendFileRecord(int code, String content)
	{
		List<String> files = filesMap.get(code);

		if (null == files)
		{
			files = new LinkedList<>();
			filesMap.put(code, files);
		}

		if (files.size() < FILES_MAX_CNT)
		{
			files.add(content);
		}
	}
}
