// 数据检查函数
function trim(s) {
	return String(s).replace(/^\s+|\s+$/g, '');
}

function isInteger(s) {
	return /^[0-9]+$/.test(trim(s));
}
