// The "add content from branch" page: fills in the base branch, lists the reviewed branch's
// commits that the base branch lacks, and adds the branch to the review through the REST resource.
document.addEventListener('DOMContentLoaded', function () {
    var form = document.getElementById('branchreview-form');
    var commits = document.getElementById('branchreview-commits');
    var message = document.getElementById('branchreview-message');
    var rest = form.dataset.contextPath + '/rest/branchreview/1.0/';
    var timer;

    function field(name) {
        return form.elements[name];
    }

    function call(method, path, body) {
        return fetch(rest + path, {
            method: method,
            headers: {'Content-Type': 'application/json', 'Accept': 'application/json'},
            body: body && JSON.stringify(body)
        }).then(function (response) {
            if (!response.ok) {
                return response.text().then(function (text) {
                    throw new Error(text || response.statusText);
                });
            }
            return response.json();
        });
    }

    function show(text) {
        message.textContent = text;
    }

    function showError(error) {
        show(error.message);
    }

    function cell(row, content) {
        var td = row.insertCell();
        if (typeof content === 'string') {
            td.textContent = content;
        } else {
            td.appendChild(content);
        }
        return td;
    }

    function link(text, url) {
        var a = document.createElement(url ? 'a' : 'span');
        a.textContent = text;
        if (url) {
            a.href = url;
        }
        return a;
    }

    function suggestBaseBranch() {
        var repository = field('repositoryName').value;
        if (field('baseBranch').value || !repository) {
            return Promise.resolve();
        }
        return call('GET', encodeURIComponent(repository) + '/suggestedBaseBranch').then(function (suggestion) {
            if (suggestion.baseBranch && !field('baseBranch').value) {
                field('baseBranch').value = suggestion.baseBranch;
            }
        });
    }

    function listCommits() {
        var repository = field('repositoryName').value;
        var branch = field('reviewedBranch').value;
        var base = field('baseBranch').value;
        commits.textContent = '';
        if (!repository || !branch) {
            return;
        }
        var query = '?branch=' + encodeURIComponent(branch) + (base ? '&exclude=' + encodeURIComponent(base) : '');
        call('GET', 'commits/' + encodeURIComponent(repository) + query).then(function (list) {
            show(list.commits.length ? '' : 'The branch has no commits that ' + base + ' lacks.');
            list.commits.forEach(function (commit) {
                var row = commits.insertRow();
                var avatar = document.createElement('img');
                avatar.src = commit.committer.avatarUrl;
                avatar.alt = '';
                avatar.width = avatar.height = 24;
                cell(row, avatar);
                cell(row, link(commit.committer.displayName, commit.committer.url));
                cell(row, new Date(commit.date).toLocaleString(undefined, {timeZone: form.dataset.timezone}));
                cell(row, link(commit.displayId, commit.url));
                cell(row, commit.comment);
            });
            if (list.moreAvailable) {
                cell(commits.insertRow(), 'and more').colSpan = 5;
            }
        }, showError);
    }

    form.addEventListener('input', function (event) {
        if (event.target.type === 'text') {
            clearTimeout(timer);
            timer = setTimeout(listCommits, 300);
        }
    });

    form.addEventListener('submit', function (event) {
        event.preventDefault();
        call('POST', 'trackedbranch/' + encodeURIComponent(form.dataset.review), {
            repositoryName: field('repositoryName').value,
            reviewedBranch: field('reviewedBranch').value,
            baseBranch: field('baseBranch').value,
            autoUpdate: field('autoUpdate').checked
        }).then(function (trackedBranch) {
            if (form.dataset.origin) {
                window.location.href = form.dataset.origin;
            } else {
                show('Review ' + form.dataset.review + ' now tracks branch ' + trackedBranch.reviewedBranch + '.');
            }
        }, showError);
    });

    suggestBaseBranch().then(listCommits, showError);
});
