// 翻页: TurnPageContentTag 输出的 thisForm 表单, 位置从1开始
var tpQryBeginPos, tpBeginPos, tpTotalNum, tpQryNum, tpShowNum;

function initParams(qryBeginPos, beginPos, totalNum, qryNum, showNum) {
	tpQryBeginPos = parseInt(qryBeginPos, 10);
	tpBeginPos = parseInt(beginPos, 10);
	tpTotalNum = parseInt(totalNum, 10);
	tpQryNum = parseInt(qryNum, 10);
	tpShowNum = parseInt(showNum, 10);
}

function pageCount() {
	return Math.max(1, Math.ceil(tpTotalNum / tpShowNum));
}

function currentPage() {
	return Math.floor((tpQryBeginPos + tpBeginPos - 2) / tpShowNum) + 1;
}

function goNthPage(n) {
	if (!isInteger(n) || parseInt(n, 10) < 1 || parseInt(n, 10) > pageCount()) {
		alert('页码错误');
		return;
	}
	var pos = (parseInt(n, 10) - 1) * tpShowNum + 1;
	var form = document.thisForm;
	if (pos >= tpQryBeginPos && pos < tpQryBeginPos + tpQryNum) {
		// 在本次查询结果内翻页
		form.pageFlag.value = '0';
		form.qryBeginPos.value = tpQryBeginPos;
		form.beginPos.value = pos - tpQryBeginPos + 1;
	} else {
		// 重新查询
		form.pageFlag.value = '1';
		form.qryBeginPos.value = pos;
		form.beginPos.value = 1;
	}
	form.submit();
}

function clickFirstPage() { goNthPage(1); }
function clickPrePage() { goNthPage(currentPage() - 1); }
function clickNextPage() { goNthPage(currentPage() + 1); }
function clickLastPage() { goNthPage(pageCount()); }

function showHref() {
	var cur = currentPage(), all = pageCount();
	document.getElementById('lbInfo').innerHTML = '【共 ' + all + ' 页/第 ' + cur + ' 页】';
	document.getElementById('lbFirstPage').style.display = cur > 1 ? '' : 'none';
	document.getElementById('lbLastPage').style.display = cur < all ? '' : 'none';
}
